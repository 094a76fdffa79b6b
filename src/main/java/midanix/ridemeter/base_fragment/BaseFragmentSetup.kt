/*
 * Contract supplying a tag string and a toolbar title, each possibly null.
 */
package midanix.ridemeter.base_fragment

interface BaseFragmentSetup {
    fun getTagString(): String?
    fun getToolBarTitle(): String?
}
