/*
 * Stand-in for the platform class of that name: a validator of an operation. The engine hands it
 * the entities still valid and reads back the messages it added.
 */
package kd.bos.entity.validate;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];

    private String operationName;

    private final Map<ExtendedDataEntity, String> messages = new LinkedHashMap<>();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperationName() {
        return operationName;
    }

    public void addMessage(ExtendedDataEntity entity, String message) {
        addMessage(entity, message, ErrorLevel.Error);
    }

    /** A second message for the same entity is joined to the first. */
    public void addMessage(ExtendedDataEntity entity, String message, ErrorLevel level) {
        messages.merge(entity, String.valueOf(message), (a, b) -> a + " " + b);
    }

    /** Host side: runs the validator and answers the messages by entity. */
    public Map<ExtendedDataEntity, String> run(ExtendedDataEntity[] entities, String operationName) {
        this.dataEntities = entities;
        this.operationName = operationName;
        messages.clear();
        validate();
        return messages;
    }
}
