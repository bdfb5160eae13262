/*
 * Host stand-in: runs an operation the way the platform does. It creates the plug-ins, loads the
 * objects, runs the validators on the entities still valid (an entity with a message becomes an
 * error and leaves), then the transaction events around the built-in action (when entities are left,
 * or when the operation was given none, as a scheduled pull is), and always ends with onReturnOperation.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class Engine {

    private Engine() {
    }

    public static OperationResult execute(String entity, String operationKey, List<String> pluginClasses,
                                          Map<String, String> options, List<?> ids) throws ReflectiveOperationException {
        OperationResult result = new OperationResult();
        OperateOption option = OperateOption.create();
        options.forEach(option::setVariableValue);
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String pluginClass : pluginClasses) {
            AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
            plugin.initialize(new BillEntityType(entity), option, result);
            plugins.add(plugin);
        }
        try {
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            plugins.forEach(plugin -> plugin.onPreparePropertys(prepare));
            List<ExtendedDataEntity> valid = new ArrayList<>();
            for (Object id : ids) {
                DynamicObject obj = Store.find(entity, id);
                if (obj == null) {
                    addError(result, id, "No " + entity + " with id " + id + ".");
                } else {
                    valid.add(new ExtendedDataEntity(obj));
                }
            }
            AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
            plugins.forEach(plugin -> plugin.onAddValidators(addValidators));
            for (AbstractValidator validator : addValidators.getValidators()) {
                if (!valid.isEmpty()) {
                    Map<ExtendedDataEntity, String> messages = validator.run(valid.toArray(new ExtendedDataEntity[0]), operationKey);
                    messages.forEach((data, message) -> addError(result, data.getDataEntity().getPkValue(), message));
                    valid.removeAll(messages.keySet());
                }
            }
            if (!valid.isEmpty() || ids.isEmpty()) {
                DynamicObject[] entities = valid.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
                BeforeOperationArgs before = new BeforeOperationArgs(operationKey, entities);
                plugins.forEach(plugin -> plugin.beforeExecuteOperationTransaction(before));
                BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(entities);
                plugins.forEach(plugin -> plugin.beginOperationTransaction(begin));
                if (!begin.isCancelOperation()) {
                    // The platform runs the transaction events and this action in one database
                    // transaction that is rolled back on error; here nothing is rolled back, so
                    // entities already stored stay stored when a later plug-in throws.
                    runAction(operationKey, begin.getDataEntities());
                    EndOperationTransactionArgs end = new EndOperationTransactionArgs(begin.getDataEntities());
                    plugins.forEach(plugin -> plugin.endOperationTransaction(end));
                }
            }
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        } finally {
            ReturnOperationArgs returnArgs = new ReturnOperationArgs();
            plugins.forEach(plugin -> plugin.onReturnOperation(returnArgs));
        }
        return result;
    }

    /** The built-in action: save stores the entities, enable sets enable to "1" and stores them. */
    private static void runAction(String operationKey, DynamicObject[] entities) {
        // Only save and enable have a built-in step here; for the platform's other operations,
        // such as delete, submit or audit, this step changes nothing in the store.
        if ("enable".equals(operationKey)) {
            for (DynamicObject entity : entities) {
                entity.set("enable", "1");
            }
        }
        if ("save".equals(operationKey) || "enable".equals(operationKey)) {
            SaveServiceHelper.save(entities);
        }
    }

    private static void addError(OperationResult result, Object pk, String message) {
        OperateErrorInfo error = new OperateErrorInfo("validate", ErrorLevel.Error, pk);
        error.setMessage(message);
        result.addErrorInfo(error);
    }
}
