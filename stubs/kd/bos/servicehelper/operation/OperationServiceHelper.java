// Stand-in for the host platform's operation service: runs the plug-ins and validators that
// operations.properties binds to an operation, and saves the bills for save and submit.
package kd.bos.servicehelper.operation;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MetadataServiceHelper;

public class OperationServiceHelper {
    private static final Properties BINDING = new Properties();

    static {
        // The plug-ins and validators of an operation are read from the classpath file
        // operations.properties, under the keys entity.opKey.plugins and entity.opKey.validators,
        // rather than from the entity's operation metadata as on the platform.
        try (InputStream in = OperationServiceHelper.class.getResourceAsStream("/operations.properties")) {
            BINDING.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static OperationResult executeOperation(String opKey, String entityNumber, DynamicObject[] bills,
            OperateOption option) {
        OperationResult result = new OperationResult();
        MainEntityType billEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        String binding = entityNumber + "." + opKey;
        List<AbstractOperationServicePlugIn> plugIns = create(binding + ".plugins");
        List<AbstractValidator> validators = new ArrayList<>();
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.initialize(billEntityType, option, result);
            plugIn.onPreparePropertys(new PreparePropertysEventArgs());
            plugIn.onAddValidators(new AddValidatorsEventArgs(validators));
        }
        validators.addAll(create(binding + ".validators"));
        // No database transaction wraps these steps: if a plug-in throws after
        // SaveServiceHelper.save, the saved bills stay in the store, whereas the platform rolls
        // the operation transaction back.
        try {
            List<ExtendedDataEntity> entities = new ArrayList<>();
            for (DynamicObject bill : bills) {
                entities.add(new ExtendedDataEntity(bill));
            }
            for (AbstractValidator validator : validators) {
                validator.initialize(entities.toArray(new ExtendedDataEntity[0]), option, opKey);
                validator.validate();
            }
            List<DynamicObject> passed = new ArrayList<>();
            for (ExtendedDataEntity entity : entities) {
                entity.getMessages().forEach(message -> result.getAllErrorInfo()
                        .add(entity.getDataEntity().getString("billno") + ": " + message));
                if (entity.getMessages().isEmpty()) {
                    passed.add(entity.getDataEntity());
                }
            }
            DynamicObject[] left = passed.toArray(new DynamicObject[0]);
            BeforeOperationArgs before = new BeforeOperationArgs(opKey, left);
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.beforeExecuteOperationTransaction(before);
            }
            if (before.cancel) {
                result.setSuccess(false);
                result.setMessage(before.getCancelMessage());
                return result;
            }
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.beginOperationTransaction(new BeginOperationTransactionArgs(opKey, left));
            }
            if ("submit".equals(opKey)) {
                for (DynamicObject bill : left) {
                    bill.set("billstatus", "B");
                }
            }
            if ("save".equals(opKey) || "submit".equals(opKey)) {
                SaveServiceHelper.save(left);
            }
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.endOperationTransaction(new EndOperationTransactionArgs(opKey, left));
            }
            for (DynamicObject bill : left) {
                result.getSuccessPkIds().add(bill.getPkValue());
            }
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.afterExecuteOperationTransaction(new AfterOperationArgs(opKey, left));
            }
            result.setSuccess(result.getAllErrorInfo().isEmpty());
        } catch (KDBizException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    /** New instances of the classes that a binding names, comma-separated. */
    @SuppressWarnings("unchecked")
    private static <T> List<T> create(String binding) {
        List<T> instances = new ArrayList<>();
        for (String name : BINDING.getProperty(binding, "").split(",")) {
            try {
                if (!name.isBlank()) {
                    instances.add((T) Class.forName(name.trim()).getDeclaredConstructor().newInstance());
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return instances;
    }
}
