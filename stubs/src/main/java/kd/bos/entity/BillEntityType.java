/*
 * Stand-in for the platform's entity type of a bill: its name and extend name (the same here).
 */
package kd.bos.entity;

public class BillEntityType {

    private final String name;

    public BillEntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getExtendName() {
        return name;
    }
}
