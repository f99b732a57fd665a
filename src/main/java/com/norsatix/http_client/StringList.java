/*
 * ArrayList of strings seeded from an array, with helpers to remove the last element and to join
 * the elements with a separator.
 */
package com.norsatix.http_client;

import java.util.ArrayList;
import java.util.Arrays;

public class StringList extends ArrayList<String> {

    public StringList(String[] values) {
        super(Arrays.asList(values));
    }

    public String removeLast() {
        return remove(size() - 1);
    }

    public String join(String separator) {
        return String.join(separator, this);
    }
}
