package kd.sdk.fi.ict.extpoint;

import java.util.List;
import java.util.Map;

/**
 * 手工勾兑扩展校验，由平台加载扩展插件
 */
public interface IAutoReconcValidate {

    /**
     * @return 校验不通过的提示信息，通过时返回null
     */
    String noDiffManualAutoValidate(List<Long> bRecordIds, List<Long> dRecordIds, Map<String, Long> info);
}
