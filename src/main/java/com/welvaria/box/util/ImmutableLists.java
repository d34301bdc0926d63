package com.welvaria.box.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class ImmutableLists{
	/**
	 * Copies into a new list, so later array changes don't show; a null element throws
	 * NullPointerException.
	 */
	public static List copyOf(Object[] elements) {
        List list = new ArrayList(elements.length);
        for (Object elem : elements) {
            list.add(Objects.requireNonNull(elem));
        }
        return Collections.unmodifiableList(list);
    }
}
