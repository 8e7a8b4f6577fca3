/*
 * Final class with no members, holding no state or behaviour.
 */
package com.lorlalor.radyokulesi.manager;

public final class EmptyHolder {
}
