package com.cyvalia.spin.btprinter;

/** Empty R class; the plugin uses no resources. */
public final class R {
    private R() {}
}
