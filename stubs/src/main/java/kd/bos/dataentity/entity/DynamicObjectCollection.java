/*
 * Stand-in for the platform class of that name: the rows of an entry, a list of data objects.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
