/*
 * Holds manual reconciliation screen state and turns it into a ManualReconciliationInfo. init
 * stores the header entity, raw own and opposite selections, show type, remark and time. convert
 * reads the organization, opposite organization, period, currency and scheme ids from the header,
 * combines them with the filtered rows and caches the result for getInfo. Calls must run init,
 * then convert, then validate: getInfo is null before convert, and validate compares the raw
 * selections with the filtered rows.
 */
package kd.fi.ict.business.opservice.manualrelverigy.converttomanual;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ict.common.manualrelverigy.ManualReconciliationInfo;

/**
 * 手工勾兑界面数据转换为手工勾兑信息
 */
public class ManualReconciliationConvertToManualReconciliation {

    private DynamicObject dataEntity;

    private List<LinkedHashMap<String, Object>> bselList;

    private List<LinkedHashMap<String, Object>> dselList;

    private String showType;

    private String remark;

    private String currentTime;

    private ManualReconciliationInfo info;

    public void init(DynamicObject dataEntity, List<LinkedHashMap<String, Object>> bselList, List<LinkedHashMap<String, Object>> dselList,
                     String showType, String remark, String currentTime) {
        this.dataEntity = dataEntity;
        this.bselList = bselList;
        this.dselList = dselList;
        this.showType = showType;
        this.remark = remark;
        this.currentTime = currentTime;
    }

    /**
     * @param bentryList 本方勾选行中关联记录仍存在的行
     * @param dentryList 对方勾选行中关联记录仍存在的行
     */
    public ManualReconciliationInfo convert(List<Map<String, Object>> bentryList, List<Map<String, Object>> dentryList) {
        // The header uses oppoorg_id and verifyscheme_id, while the info names them opposite
        // organization and scheme. dataEntity must have been set by init, or this throws
        // NullPointerException.
        info = new ManualReconciliationInfo(showType, dataEntity.getLong("org_id"), dataEntity.getLong("oppoorg_id"),
                dataEntity.getLong("period_id"), dataEntity.getLong("currency_id"),
                dataEntity.getLong("verifyscheme_id"), remark, currentTime, bentryList, dentryList);
        return info;
    }

    public List<LinkedHashMap<String, Object>> getBselList() {
        return bselList;
    }

    public List<LinkedHashMap<String, Object>> getDselList() {
        return dselList;
    }

    public ManualReconciliationInfo getInfo() {
        return info;
    }
}
