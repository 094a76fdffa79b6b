/*
 * Declares a top-level compile-time constant that Java code sees as a static field of class FeeKt.
 */
@file:JvmName("FeeKt")

package midanix.ridemeter.models

const val TOLL_FEE_ID = "5c3a0dfa-2bb2-4424-a27e-9280da3d644c"
