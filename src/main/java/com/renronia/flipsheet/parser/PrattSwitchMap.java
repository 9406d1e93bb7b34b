/*
 * Declares an empty package-private class that has no fields, constructors or methods.
 */
package com.renronia.flipsheet.parser;

class PrattSwitchMap {
}
