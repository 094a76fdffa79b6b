/*
 * Exposes files as content URIs, limited to paths listed in file_provider_paths.
 */
package midanix.ridemeter.fileprovider

import androidx.core.content.FileProvider
import midanix.ridemeter.R

class CSVFileProvider : FileProvider(R.xml.file_provider_paths)
