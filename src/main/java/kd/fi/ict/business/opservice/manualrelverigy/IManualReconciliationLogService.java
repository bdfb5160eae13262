/*
 * Splits manual reconciliation into two steps: validate checks a converted selection and process
 * writes the check. Both return a map holding a boolean under "success" and a message under
 * "message". The implementation's validate reads the converter's info, so convert must run first.
 */
package kd.fi.ict.business.opservice.manualrelverigy;

import java.util.Map;

import kd.fi.ict.business.opservice.manualrelverigy.converttomanual.ManualReconciliationConvertToManualReconciliation;
import kd.fi.ict.common.manualrelverigy.ManualReconciliationInfo;

/**
 * 手工勾兑服务，结果为 success 与 message
 */
public interface IManualReconciliationLogService {

    Map<String, Object> validate(ManualReconciliationConvertToManualReconciliation converter);

    Map<String, Object> process(ManualReconciliationInfo info);
}
