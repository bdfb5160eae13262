/*
 * Checks each verification scheme on save with an inline validator, then with
 * VerifySchemeValidator. The inline validator requires at least one entry and copies the first
 * entry's reconciliation type to the header. The transaction type decides whether entries are
 * compared by account or by cash flow item. For that item it rejects repeated ids, a parent and
 * child under the same reconciliation type, and entries whose common accounting dimensions differ.
 * Each failed check adds one error and skips the later checks for that bill.
 */
package kd.fi.ict.opplugin.verfischeme;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.ict.constant.VerifySchemeField;
import kd.fi.ict.enums.TransactionType;
import kd.fi.ict.opplugin.verfischeme.validate.VerifySchemeValidator;

public class VerifySchemeSaveOp extends AbstractOperationServicePlugIn{
	
	
	@Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		
		List<String> fieldKeys = e.getFieldKeys();
		// 组织
		fieldKeys.add("org");
		// 交易类型
		fieldKeys.add("transactiontype");
		// 核算账簿类型
		fieldKeys.add("booktype");
		// 方案明细-对账类型
		fieldKeys.add("e_accounttable");
		// 分录科目
		fieldKeys.add("account");
		fieldKeys.add("account.longnumber");
		// 分录现金流量项目
		fieldKeys.add("cashflowitem");
		fieldKeys.add("cashflowitem.longnumber");
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);

		e.addValidator(new AbstractValidator()
		{
			@Override
			public void validate() {
				ExtendedDataEntity[] datas = getDataEntities();
				dataLoop:
				for(ExtendedDataEntity data : datas) {
					DynamicObject dyn = data.getDataEntity();
					// 方案明细不能为空
					DynamicObjectCollection entryEntiry = dyn.getDynamicObjectCollection("entryentity");
					// An empty collection must stop here, because the header assignment below
					// reads entry 0.
					if(entryEntiry.size() == 0) {// 不能为空
						addMessage(data, ResManager.loadKDString("分录行不能为空。",
								"VerifySchemaSaveOp_3", "fi-ict-opplugin"),ErrorLevel.Error);
						continue;
					}
					// 给主表的对账类型赋值
					dyn.set("accounttable", entryEntiry.get(0).getDynamicObject("e_accounttable"));
					// 交易类型
					boolean isCashFlow =dyn.getString("transactiontype").equals(TransactionType.CASH_FLOW.getTransactionType());
					// 获得科目或者现金流量的字段名称
					String item = isCashFlow ? "cashflowitem" : "account";
					// 验证存在重复行项
					Map <Object,Long> collect = entryEntiry.stream().collect(Collectors.groupingBy(v -> v.getLong(VerifySchemeField.id(item)), Collectors.counting()));
					// Entries are grouped by item id. Any count above 1 (for example two rows with
					// account id 100) gives a single error, and the labeled continue moves on to
					// the next bill.
					for (Map.Entry <Object,Long> entry : collect.entrySet()) {
						if (entry.getValue() > 1L) {
							if(item.equals("account")) {
								addMessage(data, ResManager.loadKDString("分录存在重复的科目。",
										"VerifySchemaSaveOp_0", "fi-ict-opplugin"),ErrorLevel.Error);
							}
							if(item.equals("cashflowitem")) {
								addMessage(data, ResManager.loadKDString("分录存在重复的现金流量。",
										"VerifySchemaSaveOp_1", "fi-ict-opplugin"),ErrorLevel.Error);
							}
							// Leaving the outer loop at the first duplicate means each bill
							// reports only one duplicate message.
							continue dataLoop;
						}
					}
					//现金流量的长编码中按照‘@’分割编码
					if (repeatNumber(data, entryEntiry, item)) {
						continue;
                    }
				
                    // 各分录的共同核算维度必须相同
                    Set<String> commonassgrpSet = new HashSet<>(0);
					// Each entry becomes one key of its dimension numbers, sorted and
					// comma-joined. Entries without dimensions add "", so every entry must carry
					// the same set or none at all.
					for (DynamicObject edyn : entryEntiry) {
						String commonassgrpStr = "";
						DynamicObjectCollection dynColl = edyn.getDynamicObjectCollection("commonassgrp");
						if (dynColl.size() == 0) {
							commonassgrpSet.add("");
							continue;
						}
						List<String> lst = new ArrayList<>(dynColl.size());
						for (DynamicObject adyn : dynColl) {
							String number;
                            // 获取辅助维度值来源-全局共享-固定基础资料
							if ("1".equals(adyn.get("fbasedataid.valuetype"))) {
								// When the valuetype is "1" the number comes from the value
								// source; otherwise it comes from the dimension record itself.
								number = adyn.getString("fbasedataid.valuesource.number");
							} else {
								number = adyn.getString("fbasedataid.number");
							}
							// Null numbers are dropped, so an entry whose numbers are all null
							// gives "" just like one with no dimensions.
							if(Objects.nonNull(number)){
								lst.add(number);
							}
						}
						if (lst.size() > 0) {
							// Sorting makes order irrelevant: rows with [b,a] and [a,b] both give
							// "a,b", while [a,b] and [a] give two keys and fail below.
							Collections.sort(lst, Collator.getInstance(Locale.CHINA));
							commonassgrpStr = String.join(",", lst);
						}
						commonassgrpSet.add(commonassgrpStr);
					}
                    // At least one entry is guaranteed here, so the set holds one key when the
                    // rows agree and more when they differ.
                    if (commonassgrpSet.size() != 1) {
                    	addMessage(data, ResManager.loadKDString("“共同核算维度”的“值来源”必须相同。",
                                "VerifySchemaSaveOp_5", "fi-ict-opplugin"),ErrorLevel.Error);
                    }
				}
			}

			// Walks each entry's long number split on "@" for cash flow items or "_" for accounts,
			// tracking segments per reconciliation type. The last segment is stored TRUE and
			// ancestor segments FALSE. Example: after "1001" (1001=TRUE), the entry "1001_100101"
			// meets 1001=TRUE and fails. In the reverse order, "1001" finds the key 1001 already
			// present and fails. The same number under different reconciliation types is allowed.
			private boolean repeatNumber(ExtendedDataEntity data, DynamicObjectCollection entryEntiry, String item) {
				String separator = Objects.equals(item, "cashflowitem") ? "@" : "_";
				Map<Long, Map<String,Boolean>> fullNumber = new HashMap<>(entryEntiry.size());
				for (DynamicObject entiryDyn : entryEntiry) {
					long acctTableID = entiryDyn.getLong(VerifySchemeField.id("e_accounttable"));
				 	String longnumber = entiryDyn.getString(item.concat(".longnumber"));
					if(Objects.nonNull(longnumber)){
						String[] split = longnumber.split(separator);
						String number = split[split.length - 1];
						for (String s : split) {
							Map <String,Boolean> acctMap = fullNumber.get(acctTableID);
							// The map only ever holds the Boolean.TRUE and Boolean.FALSE
							// constants, so the identity comparison matches stored leaves.
							if(Objects.nonNull(acctMap) && (acctMap.get(s) == Boolean.TRUE || acctMap.containsKey(number))){
								addMessage(data, String.format(ResManager.loadKDString("存在重复编码[%1$s]的上下级。",
										"VerifySchemaSaveOp_4", "fi-ict-opplugin"), number),ErrorLevel.Error);
								// Returns at the first conflict, so a bill gets at most one such
								// message, naming the current entry's last segment.
								return true;
							}else{
								if(s.equals(number)){
									fullNumber.computeIfAbsent(acctTableID, x-> new HashMap <>()).put(s, Boolean.TRUE);
								}else{
									fullNumber.computeIfAbsent(acctTableID, x-> new HashMap <>()).put(s, Boolean.FALSE);
								}
							}
						}
					}
				}
				return false;
			}
		});


		// The cross-scheme check is added after the inline validator.
		e.addValidator(new VerifySchemeValidator());
	}
}
