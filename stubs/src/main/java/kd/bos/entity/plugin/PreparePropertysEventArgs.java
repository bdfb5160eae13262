/*
 * Stand-in for the platform class of that name: the fields to load. The host loads whole objects,
 * so the keys are collected and not honoured.
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {

    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
