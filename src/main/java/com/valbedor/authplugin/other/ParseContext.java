/*
 * Empty class whose instances are passed to holder and result constructors as their shared owner.
 */
package com.valbedor.authplugin.other;

public class ParseContext {
}
