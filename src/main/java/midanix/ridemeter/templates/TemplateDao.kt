/*
 * Declares TemplateDao, an empty interface with no methods of its own.
 */
package midanix.ridemeter.templates

interface TemplateDao
