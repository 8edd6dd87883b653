/*
 * Declares an empty class with no fields or methods.
 */
package com.norvanor.devappsdirect;

public class CategoriesAdapter {
}
