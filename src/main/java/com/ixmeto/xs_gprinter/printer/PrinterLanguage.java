/*
 * Lists the languages openPort can detect, each tied to one status query in PrinterDevice.
 */
package com.ixmeto.xs_gprinter.printer;

/** The command language a printer answers in. */
public enum PrinterLanguage {
    TSC, CPCL, ESC
}
