/*
 * Contract for a kernel that configures a KernelSetup, as DpasClKernel does by installing its step
 * chain.
 */
package com.s.ax;

import com.s.ed.KernelSetup;

import org.jetbrains.annotations.NotNull;

public interface Kernel {

    void apply(@NotNull KernelSetup setup);
}
