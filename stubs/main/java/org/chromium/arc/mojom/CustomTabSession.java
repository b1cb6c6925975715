/*
 * Stand-in for the generated Mojo interface arc.mojom.CustomTabSession: a custom tab the host
 * opened, which closing ends.
 */
package org.chromium.arc.mojom;

import org.chromium.mojo.bindings.Interface;

public interface CustomTabSession extends Interface {}
