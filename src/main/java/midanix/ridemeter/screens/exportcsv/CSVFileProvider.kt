/*
 * Subclasses FileProvider so it serves files from the paths listed in the file_provider_paths XML
 * resource.
 */
package midanix.ridemeter.screens.exportcsv

import androidx.core.content.FileProvider
import midanix.ridemeter.R

class CSVFileProvider : FileProvider(R.xml.file_provider_paths)
