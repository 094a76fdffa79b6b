package midanix.ridemeter.screens.ridingv2.bottomsheet

/**
 * Fare selection dialog state.
 */
class FareSelectionDialog
