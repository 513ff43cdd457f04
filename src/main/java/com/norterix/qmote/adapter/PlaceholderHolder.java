/*
 * Declares an empty package-private class with no members.
 */
package com.norterix.qmote.adapter;

class PlaceholderHolder {
}
