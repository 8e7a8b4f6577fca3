/*
 * Declares an empty final class without any fields or methods.
 */
package com.lorlalor.radyokulesi.manager;

public final class EmptyClassTwo {
}
