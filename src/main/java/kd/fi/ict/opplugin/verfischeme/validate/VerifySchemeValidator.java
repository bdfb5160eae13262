/*
 * Rejects a scheme whose entry items match, contain or sit inside items of another stored scheme
 * with the same organization, book type and verify type. From those other schemes it collects, per
 * book type and reconciliation type, each item's number and every segment of its long number. It
 * then adds all descendant numbers from AccountServiceHelper. A current entry whose number is in
 * its group's set is reported, with all offending names joined into one error.
 */
package kd.fi.ict.opplugin.verfischeme.validate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.ict.constant.VerifySchemeField;
import kd.fi.ict.enums.TransactionType;
import kd.fi.ict.enums.VerifyType;
import kd.fi.ict.util.AccountServiceHelper;
import kd.fi.ict.util.VerifySchemaUtils;

public class VerifySchemeValidator extends AbstractValidator {
	
	@Override
	public void validate() {
		
		ExtendedDataEntity[] datas = getDataEntities();
		
		for (ExtendedDataEntity data : datas) {
			DynamicObject dyn = data.getDataEntity();

			//交易类型
			boolean isCashFlow =dyn.getString("transactiontype").equals(TransactionType.CASH_FLOW.getTransactionType());

			// 校验类型
			VerifyType verifyType = isCashFlow ? VerifyType.CF : VerifyType.ACCT;
			// 获得科目或者现金流量的字段名称
			String item = isCashFlow ? "cashflowitem" : "account";

			// 不能存在上级或下级
			checkSupOrSubLevel(data, verifyType, item);
		}
		
	}

	/**
	 * Returns true when it adds the duplicate error for this bill.
	 */
	private boolean checkSupOrSubLevel(ExtendedDataEntity data, VerifyType verifyType, String item) {

		DynamicObject curVsDynObject = data.getDataEntity();

		long orgId = curVsDynObject.getLong(VerifySchemeField.id("org"));
		long bookTypeId = curVsDynObject.getLong(VerifySchemeField.id("booktype"));
		// 获得当前组织下的所有的方案
		DynamicObject[] dbVsDynObjects = VerifySchemaUtils.getVerifySchemaByOrg(orgId, bookTypeId, verifyType);
		// 单个机构下的所有科目或现金流量长编码
		Map<BooKTypeAcctTableGroupKey, Set<String>> acctTableToLongNumbers = new HashMap<>(dbVsDynObjects.length);
		// 单个机构下的所有科目或现金流量编码
		Map<BooKTypeAcctTableGroupKey, Set<String>> acctTableToNumbers = new HashMap<>(dbVsDynObjects.length);

        // 长编码分隔符 <br/>
        // 科目的分隔符是"_" <br/>
        // 现金流量项目的分隔符是"@" <br/>
        final String delimiter = verifyType == VerifyType.ACCT ? "_" : "@";

		// 收集科目或者现金流量的所有层级编码
        for (DynamicObject dbVsDyn : dbVsDynObjects) {
			// Skips the stored copy of the bill being checked, so its earlier entries are not
			// compared with its new ones.
			if (curVsDynObject.getLong("id") == dbVsDyn.getLong("id")) {
				// 跳过当前单据
				continue;
			}
			// 得到分录
			DynamicObjectCollection dynColl = dbVsDyn.getDynamicObjectCollection("entryentity");

			for (DynamicObject entry : dynColl) {
				// 对账类型
				long acctTableId = 0L;
				// For cash flow the id stays 0, so all cash flow entries of one book type fall
				// into a single group.
				if (verifyType == VerifyType.ACCT) {
					acctTableId = entry.getLong(VerifySchemeField.id("e_accounttable"));
				}
				// The key uses the stored scheme's own book type.
				BooKTypeAcctTableGroupKey groupKey = BooKTypeAcctTableGroupKey.of(dbVsDyn.getLong(VerifySchemeField.id("booktype")), acctTableId);

				// 编码
				String number = entry.getString(VerifySchemeField.join(item, "number"));
				acctTableToNumbers.computeIfAbsent(groupKey, x -> new HashSet<>(8)).add(number);

				String longNumber = entry.getString(VerifySchemeField.join(item, "longnumber"));

				acctTableToLongNumbers.computeIfAbsent(groupKey, x -> new HashSet<>(8)).add(longNumber);
				if (null != longNumber) {
					// Splitting adds every ancestor: "1001_100101" puts both "1001" and "100101"
					// into the group.
					String[] split = longNumber.split(delimiter);
					for (String parentNumber : split) {
						acctTableToNumbers.computeIfAbsent(groupKey, x -> new HashSet<>(8)).add(parentNumber);
					}
				}
			}
		}

        // 获取科目或现金流量的所有下级编码
        acctTableToLongNumbers.forEach((groupKey, longNumbers) -> {
            // Account descendants are looked up per reconciliation type; cash flow descendants
            // only per organization.
            Set<String> allChildNumbers;
            if (verifyType == VerifyType.ACCT) {
                allChildNumbers = AccountServiceHelper.getAcctAllChildNumbersByLongNumbers(orgId, groupKey.getAcctTableId(), longNumbers);
            } else {
                allChildNumbers = AccountServiceHelper.getCfAllChildNumbersByLongNumbers(orgId, longNumbers);
            }
            // From here the set holds every number equal to, above or below a stored item, so one
            // membership test catches duplicates, parents and children.
            acctTableToNumbers.computeIfAbsent(groupKey, x -> new HashSet<>(8)).addAll(allChildNumbers);
        });
		// 存在重复科目或者现金流量
		StringBuilder itemName = new StringBuilder();
		// 拼接错误提示信息
		String msg = verifyType == VerifyType.ACCT ?
				// 科目
				ResManager.loadKDString("科目", "VerifySchemaSaveOp_6", "fi-ict-opplugin")
				// 现金流量项目
				: ResManager.loadKDString("现金流量项目", "VerifySchemaSaveOp_7", "fi-ict-opplugin");

		// 得到当前单据分录
		DynamicObjectCollection entryEntiry = curVsDynObject.getDynamicObjectCollection("entryentity");

		// Each current entry is looked up under the bill's own book type and, like the stored
		// entries, the entry's reconciliation type for accounts and 0 for cash flow.
		for (DynamicObject dynEntry : entryEntiry) {
			long acctTableId = verifyType == VerifyType.ACCT ? dynEntry.getLong(VerifySchemeField.id("e_accounttable")) : 0L;
            BooKTypeAcctTableGroupKey groupKey = BooKTypeAcctTableGroupKey.of(bookTypeId, acctTableId);
            Set<String> numbers = acctTableToNumbers.get(groupKey);
			// A group with no stored scheme has no set, so its entries pass.
			if (Objects.nonNull(numbers) && numbers.contains(dynEntry.getString(VerifySchemeField.join(item, "number")))) {
				itemName.append(dynEntry.getDynamicObject(item).getString("name")).append(',');
			}
		}
		// Names are comma-joined and the trailing comma dropped, giving one message per bill.
		if (itemName.length() > 0) {
			// 删除字符串最后的一个字符--","
			itemName.deleteCharAt(itemName.length() - 1);
			addMessage(data, ResManager.loadKDString("相同组织、不同对账方案存在重复项，重复项“%1$s：%2$s”。",
					"VerifySchemaSaveOp_2", "fi-ict-opplugin", msg, itemName),ErrorLevel.Error);
			return true;
		}
		return false;
	}
}
