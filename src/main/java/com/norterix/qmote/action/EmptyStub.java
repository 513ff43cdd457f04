/*
 * Declares a package-private class with no fields or methods.
 */
package com.norterix.qmote.action;

class EmptyStub {
}
