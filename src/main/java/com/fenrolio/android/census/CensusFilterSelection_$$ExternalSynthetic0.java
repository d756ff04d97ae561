/*
 * An empty public class with no fields, constructors beyond the default, or methods.
 */
package com.fenrolio.android.census;

public class CensusFilterSelection_$$ExternalSynthetic0 {}
