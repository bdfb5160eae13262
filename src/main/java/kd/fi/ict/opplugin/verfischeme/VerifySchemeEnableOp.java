/*
 * Before the operation, declares the scheme header and entry fields that must be loaded, then
 * attaches VerifySchemeValidator. That validator reads organization, book type, transaction type
 * and entry items to find clashes with other stored schemes.
 */
package kd.fi.ict.opplugin.verfischeme;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.ict.opplugin.verfischeme.validate.VerifySchemeValidator;

public class VerifySchemeEnableOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);

		// Fields left out of this list may not be loaded onto the data entities the validator
		// reads.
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
		fieldKeys.add("accountnumber.longnumber");
		// 分录现金流量项目
		fieldKeys.add("cashflowitem");
		fieldKeys.add("cashflowitem.longnumber");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new VerifySchemeValidator());
	}
}
