// Stand-in for DataFixerUpper: a data-fixer type description (only named; block entity types take null).
package com.mojang.datafixers.types;

public abstract class Type<A> {
}
