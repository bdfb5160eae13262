/*
 * Builds a VchDataHandle over the relation record entity for the show type. It goes through the
 * service factory's transaction type mapping, so the loaded rows match the service that checks
 * them.
 */
package kd.fi.ict.business.opservice.manualrelverigy.factory;

import kd.fi.ict.business.helper.CheckRecordHelper;
import kd.fi.ict.business.opservice.manualrelverigy.VchDataHandle;

/**
 * 按显示类型取勾选行查询：acct_type 往来关联记录，其余为资金关联记录
 */
public class GetVchDataHandleFactory {

    public static VchDataHandle getHandle(String showType) {
        return new VchDataHandle(CheckRecordHelper.getRecordEntity(GetManualReconciliationLogServiceFactory.getTransactionType(showType)));
    }
}
