/*
 * Builds a tax burden rate detail report from two sources: China tax system declaration rows read
 * through TjsjbBusiness, and third-party overseas report data. Each source's rows are paired with
 * the same period one year earlier. query turns the report filter into current and prior-year
 * QFilter lists through getFilters. getDataSet then unions the rows from calNuOverseas and
 * calOverseas/mergeOverseasDataset, applies the remaining filters in memory, and appends subtotal
 * and grand-total rows from getTotal. Every produced row follows ROW_META, and getRefRate adds the
 * reference average rate, deviation and range from tdm_ref_taxrate.
 */
package kd.taxc.tctsa.report;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tctsa.business.taxmain.TctsaTaxOrgBusiness;
import kd.taxc.tctsa.business.tjsjb.TjsjbBusiness;
import kd.taxc.tctsa.common.constant.TctsaConstant;
import kd.taxc.tctsa.common.helper.TaxcMainServiceHelper;
import kd.taxc.tctsa.common.rpt.RptDataSetFacility;
import kd.taxc.tctsa.common.rpt.RptUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;

/**
 * Report data plugin whose getColumns shapes the visible columns and whose query produces the
 * rows. Both read the customParam keys dimension, showsntq, showcksfl and showtotal; the flags are
 * cast and unboxed directly, so they must be present as Boolean values.
 */
public class TaxrateDetailQueryRptQueryPlugin extends AbstractReportListDataPlugin {

	private static final Log logger = LogFactory.getLog(TaxrateDetailQueryRptQueryPlugin.class);
	// tjsjb 查询字段
	private static final String SELECT_STR = "id,type,org,skssqq,skssqz,taxtype,yssr,bqybtse,jmse,fsl,ynse,sbbid,formno,taxationsys,taxareagroup";

	/**
	 * Column keys of every row this plugin builds. Position i pairs with TYPES[i], and each
	 * Object[] row assembled in calNuOverseas, mergeOverseasDataset and getTotal must list its 23
	 * values in exactly this order.
	 */
	private static final String[] FIELDS = {"orgcol", "taxpayer", "taxsystemcol", "taxareagroupcol", "taxtypecol",
			"skssqqzcol", "ynsecol", "jnsecol", "ynsrcol","sflcol", "sntqynsecol", "sntqjmsecol", "sntqsrcol","sntqsflcol", "tbbdlcol",
			"pjsflcol", "pcfdcol","ckqjcol", "managareascol","industrynamecol", "sbbnocol","tabletype",	"sbbid"};

	/**
	 * Types for FIELDS by position: the system, area group and tax type ids are Long, the amounts
	 * are BigDecimal, and rates, period and labels are preformatted strings such as a value
	 * followed by "%".
	 */
	private static final DataType[] TYPES = {DataType.StringType,DataType.StringType,DataType.LongType,DataType.LongType, DataType.LongType,
			DataType.StringType,DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType,DataType.StringType,
			DataType.BigDecimalType,DataType.BigDecimalType, DataType.BigDecimalType, DataType.StringType, DataType.StringType,
			DataType.StringType, DataType.StringType,DataType.StringType,DataType.StringType, DataType.StringType,DataType.StringType,
			DataType.StringType, DataType.StringType};

	/**
	 * Shared schema for data rows, total rows and the empty DataSet, so every union lines up
	 * column by column.
	 */
	private static final RowMeta ROW_META = RowMetaFactory.createRowMeta(FIELDS, TYPES);

	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
		List<AbstractReportColumn> tempList = new ArrayList<>(8);
		Map<String, Object> customParam = getQueryParam().getCustomParam();
		// showsntq hides the prior-year columns and showcksfl hides the reference-rate columns in
		// the first pass below.
		boolean showsntq = (boolean) customParam.get("showsntq");
		boolean showcksfl = (boolean) customParam.get("showcksfl");
		List<String> sntqFileds = Arrays.asList("sntqynsecol","sntqjmsecol","sntqsrcol","sntqsflcol","tbbdlcol");
		List<String> sflFileds = Arrays.asList("pjsflcol","pcfdcol","ckqjcol");
		String dimension = (String) customParam.get("dimension");

		List<Long> taxtypes = RptUtils.getFilterValueIds(getQueryParam().getFilter().getFilterItems(), "taxtypes");
		// Reduction columns are kept only when the tax type filter holds exactly one id and it is
		// 7. That same type 7 is the only one whose reductions feed the rates and the totals.
		boolean hasFcsBol = CollectionUtils.isNotEmpty(taxtypes) && taxtypes.size() == 1 && taxtypes.get(0) == 7;
		for (AbstractReportColumn column : columns) {
			String fieldKey = ((ReportColumn) column).getFieldKey();
			if(!showsntq && sntqFileds.contains(fieldKey)){
				continue;
			}
			if(!showcksfl && sflFileds.contains(fieldKey)){
				continue;
			}
			tempList.add(column);
		}
		// Two passes: the first puts the grouping column first, the second appends the rest in
		// their original order. For example, dimension 02 yields managareascol, then orgcol,
		// taxpayer and so on.
		String groupKey = getGroupKey(dimension);
		List<AbstractReportColumn> reportColumns = new ArrayList<>(8);
		for (AbstractReportColumn column : tempList) {
			String fieldKey = ((ReportColumn) column).getFieldKey();
			if (fieldKey.equals(groupKey)) {
				reportColumns.add(column);
			}
		}
		for (AbstractReportColumn column : tempList) {
			String fieldKey = ((ReportColumn) column).getFieldKey();
			if (fieldKey.equals(groupKey)) {
				continue;
			}
			// Apart from the group column, jnsecol and sntqjmsecol are the only columns this pass
			// can drop, and it drops them whenever hasFcsBol is false.
			if(hasFcsBol){
				reportColumns.add(column);
			}else if("jnsecol".equals(fieldKey) || "sntqjmsecol".equals(fieldKey)){
				continue;
			}else{
				reportColumns.add(column);
			}
		}
		return reportColumns;
	}


	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
		try {
			Map<String, Object> customParam = reportQueryParam.getCustomParam();
			String dimension = (String) customParam.get("dimension");
			boolean showtotal = (boolean) customParam.get("showtotal");
			// 1.得到不含有部分字段的过滤条件
			FilterInfo filterInfo = reportQueryParam.getFilter();
			List<FilterItemInfo> filterItemInfos = filterInfo.getFilterItems();
			// With no filter items at all the report is empty instead of being queried unfiltered.
			if (CollectionUtils.isEmpty(filterItemInfos)) {
				return emptyResultDataSet();
			}

			// taxareagroups and industryname have no entry in either map below, so getSingleFilter
			// skips them. They and taxtypes are applied later by handleAdditionalFilter to the
			// merged rows.
			List<Long> taxareagroups = RptUtils.getFilterValueIds(filterInfo.getFilterItems(), "taxareagroups");
			List<Long> industrys = RptUtils.getFilterValueIds(filterInfo.getFilterItems(), "industryname");
			List<Long> taxTypes = RptUtils.getFilterValueIds(filterInfo.getFilterItems(), "taxtypes");
			// Maps report filter names to tjsjb field names; their values become id lists.
			Map<String, String> map = new HashMap<>(8);
			map.put("taxsystems", "taxationsys");
			map.put("orgs", "org");
			map.put("taxtypes", "taxtype");
			// getFilters returns the current conditions under year and the same conditions with
			// dates moved back one year under lastyear.
			Map<String, List<QFilter>> nuOverseasMap = getFilters(filterInfo, map, "tjsjb");
			List<QFilter> jtsjbFilters = nuOverseasMap.get("year");
			List<QFilter> jtsjbLastFilters = nuOverseasMap.get("lastyear");
			// The third-party map has no taxtypes entry, so the tax type restriction for that data
			// comes only from the in-memory filter.
			Map<String, String> hwsMap = new HashMap<>(8);
			hwsMap.put("taxsystems", "taxsystem");
			hwsMap.put("orgs", "org");
			Map<String, List<QFilter>> qFiltersMap = getFilters(filterInfo, hwsMap, "dataset");
			List<QFilter> hwsFilters = qFiltersMap.get("year");
			List<QFilter> hwsLastqFilters = qFiltersMap.get("lastyear");

			return getDataSet(dimension, showtotal, taxareagroups, industrys, taxTypes, jtsjbFilters, jtsjbLastFilters,
					hwsFilters, hwsLastqFilters);

		} catch (Exception ex) {
			// Any failure, including a missing custom parameter, is logged and turned into an
			// empty report instead of being thrown.
			String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(ex);
			logger.error("数据查询异常：{}", exceptionStackTraceMessage);
			return emptyResultDataSet();
		}
	}

	/**
	 * Combines both sources and adds the total rows. calNuOverseas appends a taxationsys condition
	 * to jtsjbFilters and jtsjbLastFilters, so the passed lists are changed by this call.
	 */
	public DataSet getDataSet(String dimension, boolean showtotal, List<Long> taxareagroups, List<Long> industrys,
			List<Long> taxTypes, List<QFilter> jtsjbFilters, List<QFilter> jtsjbLastFilters, List<QFilter> hwsFilters,
			List<QFilter> hwsLastqFilters) {
		// 2.得到集团数据
		DataSet nuOverseasDataset = calNuOverseas(jtsjbFilters, jtsjbLastFilters);
		// 3.得到三方数据下结果
		DataSet overseasDataset = calOverseas(hwsFilters, hwsLastqFilters);
		// 合并数据
		DataSet result = nuOverseasDataset;
		// When the tjsjb source yields nothing, the third-party set is used as it is. Both sides
		// share ROW_META, so their union is column-aligned.
		if (result == null || result.isEmpty()) {
			result = overseasDataset;
		} else {
			// copy() is used so that each source DataSet can still be read after the union.
			result = result.copy().union(overseasDataset.copy());
		}
		result = handleAdditionalFilter(taxareagroups, industrys, taxTypes, result);
		String groupKey = getGroupKey(dimension);
		// The split and the grand total each read their own copy, so result stays readable for
		// both.
		DataSet[] groupDataSet = result.copy().splitByGroup(new String[] { groupKey });
		// The grand total covers every filtered row, whether or not showtotal is set.
		DataSet hz = getTotal(result.copy(), "hj", groupKey);
		if (showtotal) {
			// With subtotals on, the output is rebuilt group by group. Groups A and B give A rows,
			// the A subtotal, B rows, then the B subtotal.
			result = emptyResultDataSet();
			for (DataSet dataSet : groupDataSet) {
				DataSet totaldataSet = getTotal(dataSet.copy(), "xj", groupKey);
				result = result.copy().union(dataSet).union(totaldataSet);
			}
		}

		// The grand total is appended only when at least one row exists, so an empty report shows
		// no lone total row.
		if (!result.isEmpty()) {
			result = result.copy().union(hz.copy());
		}
		return result;
	}

	private DataSet handleAdditionalFilter(List<Long> taxareagroups, List<Long> industrys, List<Long> taxTypes,
			DataSet result) {
		// Conditions are chained with and, so a row must match every filter that has values.
		QFilter additionalFilter = null;
		if (CollectionUtils.isNotEmpty(taxareagroups)) {
			additionalFilter = new QFilter("taxareagroupcol", "in", taxareagroups);
		}
		if (CollectionUtils.isNotEmpty(industrys)) {
			// 根据行业ID查询行业名称
			QFilter idFilter = new QFilter("id", "in", industrys);
			// Rows hold the industry as a name, so the selected industry ids are first resolved to
			// names in tpo_tcvat_industrycode.
			DynamicObjectCollection tcvatIndustrycode = QueryServiceHelper.query("tpo_tcvat_industrycode", "id,name",
					idFilter.toArray());
			List<String> names = tcvatIndustrycode.stream().map(m -> m.getString("name")).distinct()
					.collect(Collectors.toList());
			// If none of the ids resolve to a name, no industry condition is added at all.
			if (CollectionUtils.isNotEmpty(names)) {
				// 数据集中的行业按名称过滤
				idFilter = new QFilter("industrynamecol", "in", names);
				additionalFilter = (additionalFilter == null) ? idFilter : additionalFilter.and(idFilter);
			}

		}
		if (CollectionUtils.isNotEmpty(taxTypes)) {
			QFilter qFilter = new QFilter("taxtypecol", "in", taxTypes);
			additionalFilter = (additionalFilter == null) ? qFilter : additionalFilter.and(qFilter);
		}
		// 对数据集做额外过滤
		if (additionalFilter != null) {
			// The QFilter is rendered to an expression string for DataSet.filter, so its property
			// names must be ROW_META column names.
			result = result.copy().filter(additionalFilter.toString());
		}

		// Sorts on the formatted period text, so rows are ordered by the text of the period start
		// first.
		return result.copy().orderBy(new String[] { "skssqqzcol asc" });
	}

	/**
	 * 获取分组字段
	 * 
	 * @param dimension
	 *            　分类维度
	 * @return
	 */
	private String getGroupKey(String dimension) {
		// Codes 01 to 04 select org, management area, industry or table type as the group column;
		// null or any other code falls back to orgcol.
		if ("01".equals(dimension)) {
			return "orgcol";
		} else if ("02".equals(dimension)) {
			return "managareascol";
		} else if ("03".equals(dimension)) {
			return "industrynamecol";
		} else if ("04".equals(dimension)) {
			return "tabletype";
		}
		return "orgcol";
	}

	/**
	 * @description 获取合计或小计
	 * @param dataSet
	 *            需汇总数据集
	 * @param type
	 *            hj 合计 xj 小计
	 * @param groupKey
	 *            分组字段
	 * @return
	 */
	private DataSet getTotal(DataSet dataSet, String type, String groupKey) {
		// Any type other than hj or xj yields an empty DataSet, so no total row is added.
		if (!"hj".equals(type) && !"xj".equals(type)) {
			return emptyResultDataSet();
		}
		Collection<Object[]> totalResult = new ArrayList<>(12);

		// A text column keeps a value only when all rows share one distinct value; otherwise
		// mergeValue leaves it null. For hj, the column that is the group key gets the localized
		// total label instead.
		List<String> orgColValues = getValue(dataSet.copy(), "orgcol", true, true);
		String orgcol = mergeValue(orgColValues);
		if ("hj".equals(type) && "orgcol".equals(groupKey)) {
			orgcol = ResManager.loadKDString("合计", "TaxrateDetailQueryRptQueryPlugin_2", "taxc-tctsa-report");
		}
		// Id and period columns have no single value in a total row and stay null.
		Long taxsystemcol = null;
		Long taxareagroupcolValue = null;
		Long taxtypecolValue = null;
		String skssqqzcol = null;
		List<BigDecimal> ynsecolValues = getValue(dataSet.copy(), "ynsecol", true, false);
		// getValue already drops nulls, so the sum is null only when no row has a value. For
		// example, 100, null and 50 sum to 150.
		BigDecimal ynsecol = CollectionUtils.isEmpty(ynsecolValues) ? null
				: ynsecolValues.stream().filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);
		// 减免税额只合计税种为7的行
		List<BigDecimal> jnsecolValues = new ArrayList<>(8);
		// Reductions come only from tax type 7 rows, as in the per-row rates. With no type 7 row
		// jmsecol stays null, while type 7 rows whose reductions are all null sum to zero.
		for (Row row : dataSet.copy()) {
			if (7L == row.getLong("taxtypecol")) {
				jnsecolValues.add(row.getBigDecimal("jnsecol"));
			}
		}
		BigDecimal jmsecol = CollectionUtils.isEmpty(jnsecolValues) ? null
				: jnsecolValues.stream().filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);

		List<BigDecimal> ynsrcolValues = getValue(dataSet.copy(), "ynsrcol", true, false);
		BigDecimal ynsrcol = CollectionUtils.isEmpty(ynsrcolValues) ? null
				: ynsrcolValues.stream().filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);
		// The total rate is computed from the summed amounts, not averaged from the row rates.
		BigDecimal sflRate = RptUtils.getSflRate(ynsecol, ynsrcol, jmsecol, 4, 2);
		String sflcol = sflRate == null ? null : sflRate + "%";
		// 上年同期应纳税额合计
		List<BigDecimal> qntqynsecolValues = getValue(dataSet.copy(), "sntqynsecol", true, false);
		BigDecimal qntqynsecol = CollectionUtils.isEmpty(qntqynsecolValues) ? null
				: qntqynsecolValues.stream().filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);
		// 上年同期减免税额合计
		List<BigDecimal> sntqjmsecolValues = new ArrayList<>(8);
		// Prior-year reductions follow the same type 7 rule as the current ones.
		for (Row row : dataSet.copy()) {
			if (7L == row.getLong("taxtypecol")) {
				sntqjmsecolValues.add(row.getBigDecimal("sntqjmsecol"));
			}
		}
		BigDecimal sntqjmsecol = CollectionUtils.isEmpty(sntqjmsecolValues) ? null
				: sntqjmsecolValues.stream().filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);
		// 上年同期应纳税所得额合计
		List<BigDecimal> sntqsrcolValues = getValue(dataSet.copy(), "sntqsrcol", true, false);
		BigDecimal sntqsrcol = CollectionUtils.isEmpty(sntqsrcolValues) ? null
				: sntqsrcolValues.stream().filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);
		// 上年同期税负率合计
		BigDecimal sntqsflRate = RptUtils.getSflRate(qntqynsecol, sntqsrcol, sntqjmsecol, 4, 2);
		String sntqsflcol = sntqsflRate == null ? null : sntqsflRate + "%";

		// 同比变动率
		BigDecimal tbbdl = RptUtils.getTbbdl(ynsecol, ynsrcol, jmsecol, qntqynsecol, sntqsrcol, sntqjmsecol);
		String tbbdlcol = tbbdl == null ? null : tbbdl + "%";
		// 管理区域
		List<String> glqycolValues = getValue(dataSet.copy(), "managareascol", false, true);
		String glqycol = mergeValue(glqycolValues);
		if ("hj".equals(type) && "managareascol".equals(groupKey)) {
			glqycol = ResManager.loadKDString("合计", "TaxrateDetailQueryRptQueryPlugin_2", "taxc-tctsa-report");
		}
		List<String> ssyhcolValues = getValue(dataSet.copy(), "industrynamecol", false, true);
		String ssyhcol = mergeValue(ssyhcolValues);
		if ("hj".equals(type) && "industrynamecol".equals(groupKey)) {
			ssyhcol = ResManager.loadKDString("合计", "TaxrateDetailQueryRptQueryPlugin_2", "taxc-tctsa-report");
		}
		// 报表类型列表
		List<String> templatetypecolValues = getValue(dataSet.copy(), "tabletype", true, true);
		String templatetypecol = mergeValue(templatetypecolValues);
		if ("hj".equals(type) && "tabletype".equals(groupKey)) {
			templatetypecol = ResManager.loadKDString("合计", "TaxrateDetailQueryRptQueryPlugin_2", "taxc-tctsa-report");
		}
		// sbbid marks total rows: -1 for the grand total and 0 for a subtotal, unlike data rows,
		// which carry a bill id.
		String sbbidcol = "hj".equals(type) ? "-1" : "0";
		// Order must match FIELDS. The taxpayer is an empty string, and the reference-rate and
		// bill number columns are null.
		Object[] rowData = new Object[] { orgcol, "", taxsystemcol, taxareagroupcolValue, taxtypecolValue,
				skssqqzcol, ynsecol, jmsecol, ynsrcol, sflcol, qntqynsecol, sntqjmsecol, sntqsrcol, sntqsflcol, tbbdlcol,
				null, null, null, glqycol, ssyhcol, null, templatetypecol, sbbidcol };
		totalResult.add(rowData);
		CollectionInput inputs = new CollectionInput(ROW_META, totalResult);
		return Algo.create(this.getClass().getName()).createDataSet(inputs);
	}

	/**
	 * Returns the element of a one-element list, and null for an empty list or a list of two or
	 * more entries. Callers pass deduplicated lists, so many rows sharing one value still collapse
	 * to it.
	 */
	private <T> T mergeValue(List<T> values) {
		if (CollectionUtils.isEmpty(values)) {
			return null;
		}
		if (values.size() == 1) {
			return values.get(0);
		}

		return null;
	}

	/**
	 * Reads one column from every row, consuming the DataSet, so callers pass a copy. The value is
	 * cast unchecked to T, so the caller's type must match the column type. idFindDistinct
	 * deduplicates while keeping the first-seen order.
	 */
	private <T> List<T> getValue(DataSet orgcolDataSet, String field, boolean ignoreNull, boolean idFindDistinct) {
		List<T> result = new ArrayList<>(8);
		if (orgcolDataSet == null || orgcolDataSet.isEmpty()) {
			return result;
		}

		for (Row row : orgcolDataSet) {
			T t = (T) row.get(field);
			if (ignoreNull && t == null) {
				continue;
			}
			result.add(t);
		}
		if (idFindDistinct) {
			return result.stream().distinct().collect(Collectors.toList());
		}
		return result;

	}

	/**
	 * 查询集团的金额
	 *
	 */
	private DataSet calNuOverseas(List<QFilter> qFilters, List<QFilter> lastFilters) {
		Collection<Object[]> result = new ArrayList<>(12);
		// 1.得到本期涉及的集团数据
		QFilter taxationsysQ = new QFilter("taxationsys", "=", 1L);
		// The China tax system condition is appended to both caller lists, changing them in place.
		qFilters.add(taxationsysQ);
		lastFilters.add(taxationsysQ);

		// Current rows come sorted by period start, which also sets the order of the rows this
		// method outputs.
		DynamicObjectCollection collection = TjsjbBusiness.queryTjsjbDataWithOrder(qFilters, SELECT_STR, "skssqq asc");
		// 2.查询上年同期
		DynamicObjectCollection lastcollection = TjsjbBusiness.queryTjsjbData(lastFilters, SELECT_STR);
		// 3.循环计算本期和上年同期金额、税负率、同比变动率
		if (collection == null || collection.isEmpty()) {
			return emptyResultDataSet();
		}
		Map<String, BigDecimal> srMap = new HashMap<>(8);
		Map<String, BigDecimal> seMap = new HashMap<>(8);
		Map<String, BigDecimal> jmMap = new HashMap<>(8);
		Map<String, BigDecimal> sntqSrMap = new HashMap<>(8);
		Map<String, BigDecimal> sntqSeMap = new HashMap<>(8);
		Map<String, BigDecimal> sntqJmMap = new HashMap<>(8);
		// Amounts are summed per key, so declarations sharing org, tax type, area group, table
		// type and period collapse into one output row.
		calAmount(collection, srMap, seMap, jmMap);
		calAmount(lastcollection, sntqSrMap, sntqSeMap, sntqJmMap);
		// Org names, taxpayers and tax main info are fetched once for all orgs in the current
		// rows.
		List<Long> orgIds = collection.stream().map(m -> m.getLong("org")).distinct().collect(Collectors.toList());
		QFilter authFilter = new QFilter("id", "in", orgIds);
		DynamicObjectCollection bastaxTaxorg = QueryServiceHelper.query("bastax_taxorg", "org.id as id,org.name as name",
				authFilter.toArray());
		Map<Long, List<DynamicObject>> bastaxTaxorgMap = bastaxTaxorg.stream()
				.collect(Collectors.groupingBy(m -> m.getLong("id")));
		// 获取纳税人信息
		Map<String, String> taxpayerMap = TctsaTaxOrgBusiness.getTaxOrgTaxpayerChina(orgIds);
		// 管理区域 所属行业
		Map<Long, List<DynamicObject>> taxinfosMap = queryTaxMainInfo(orgIds);
		// All reference-rate rows are loaded once, and getRefRate matches them in memory for each
		// output row.
		QFilter filter = new QFilter("id", "!=", 0L);
		DynamicObjectCollection tdmRefTaxrates = QueryServiceHelper.query("tdm_ref_taxrate",
				"taxationsys,taxareagroup,taxcategory,activedate,expdate,avgrate,minrate,maxrate,industrycode,industrycode.name",
				filter.toArray());
		// 同一key只取一行，金额已按key汇总
		Set<String> keys = new HashSet<>(8);
		for (DynamicObject dyo : collection) {
			String id = dyo.getString("sbbid");
			String org = dyo.getString("org");
			List<DynamicObject> list = bastaxTaxorgMap.get(Long.parseLong(String.valueOf(org)));
			// 过滤掉没有税务组织或税务主体信息的组织
			List<DynamicObject> taxinfos = taxinfosMap.get(Long.parseLong(String.valueOf(org)));
			// Orgs missing either a tax org name or tax main info produce no row.
			if (CollectionUtils.isEmpty(list) || CollectionUtils.isEmpty(taxinfos)) {
				continue;
			}
			String orgname = list.get(0).getString("name");
			String taxpayer = "";
			// Taxpayer keys are the org id plus the tax system, which is always _1 here.
			if (taxpayerMap.containsKey(org + "_1")) {
				taxpayer = taxpayerMap.get(org + "_1");
			}
			long taxareagroup = Long.parseLong(dyo.getString("taxareagroup"));
			long taxsystem = 1;
			long taxtype = Long.parseLong(dyo.getString("taxtype"));
			Date skssqq = dyo.getDate("skssqq");
			Date skssqz = dyo.getDate("skssqz");
			String skssqqz = DateUtils.format(skssqq, TctsaConstant.FORMAT) + "~"
					+ DateUtils.format(skssqz, TctsaConstant.FORMAT);
			String templatetype = dyo.getString("type");
			// The key layout matches calAmount: org#1#taxtype#taxareagroup#type#start#end, with
			// dates as yyyy-MM-dd. A change must be made in both places.
			String nowKey = org.concat("#").concat(String.valueOf(taxsystem)).concat("#")
					.concat(String.valueOf(taxtype)).concat("#").concat(String.valueOf(taxareagroup)).concat("#")
					.concat(String.valueOf(templatetype)).concat("#").concat(DateUtils.format(skssqq, "yyyy-MM-dd"))
					.concat("#").concat(DateUtils.format(skssqz, "yyyy-MM-dd"));
			// Only the first row met for a key is output; it supplies formno and sbbid, while the
			// amounts are the key's sums.
			if (keys.contains(nowKey)) {
				continue;
			}
			keys.add(nowKey);
			// 本期应纳税额
			BigDecimal ynse = seMap.get(nowKey);
			BigDecimal ynsr = srMap.get(nowKey);
			BigDecimal jmse = jmMap.get(nowKey);
			// The reduction enters the rate only for tax type 7; other types pass zero, though
			// their jmse column still shows the summed value.
			BigDecimal sflRate = RptUtils.getSflRate(ynse, ynsr, 7 == taxtype ? jmse : BigDecimal.ZERO, 4, 2);
			String sfl = sflRate == null ? null : sflRate + "%";
			// This is the same key with both period dates moved back one year. A quarter is
			// matched with the same quarter a year earlier, and no match leaves the prior-year
			// values null.
			String lastYearKey = org.concat("#").concat(String.valueOf(taxsystem)).concat("#")
					.concat(String.valueOf(taxtype)).concat("#").concat(String.valueOf(taxareagroup)).concat("#")
					.concat(String.valueOf(templatetype)).concat("#")
					.concat(DateUtils.format(DateUtils.addYear(skssqq, -1), "yyyy-MM-dd")).concat("#")
					.concat(DateUtils.format(DateUtils.addYear(skssqz, -1), "yyyy-MM-dd"));
			BigDecimal sntqynsr = sntqSrMap.get(lastYearKey);
			BigDecimal sntqynse = sntqSeMap.get(lastYearKey);
			BigDecimal sntqjmse = sntqJmMap.get(lastYearKey);

			BigDecimal sntqSflRate = RptUtils.getSflRate(sntqynse, sntqynsr, 7 == taxtype ? sntqjmse : BigDecimal.ZERO,
					4, 2);
			String sntqsfl = sntqSflRate == null ? null : sntqSflRate + "%";
			// 同比变动率
			BigDecimal sntqtbbdl = RptUtils.getTbbdl(ynse, ynsr, 7 == taxtype ? jmse : BigDecimal.ZERO, sntqynse,
					sntqynsr, 7 == taxtype ? sntqjmse : BigDecimal.ZERO);
			String tbbdl = sntqtbbdl == null ? null : sntqtbbdl + "%";
			// 管理区域
			String glqy = RptDataSetFacility.getGlqy(taxinfos);
			// 所属行业
			String sshy = RptDataSetFacility.getSshyName(taxinfos);
			Long sshyId = RptDataSetFacility.getSshyId(taxinfos);
			String billno = dyo.getString("formno");
			// Matches by the industry id from tax main info. The name argument is null here, so
			// when no id is found, only rates whose industry name is also null can match.
			Triple<String, String, String> refRate = getRefRate(taxsystem, taxareagroup, taxtype, sshyId, null, skssqq,
					skssqz, sflRate, tdmRefTaxrates);
			Object[] rowData = new Object[] { orgname, taxpayer, taxsystem, taxareagroup, taxtype, skssqqz, ynse, jmse,
					ynsr, sfl, sntqynse, sntqjmse, sntqynsr, sntqsfl, tbbdl, refRate.getLeft(), refRate.getMiddle(),
					refRate.getRight(), glqy, sshy, billno, templatetype, id };
			result.add(rowData);
		}
		CollectionInput inputs = new CollectionInput(ROW_META, result);
		return Algo.create(this.getClass().getName()).createDataSet(inputs);
	}

	/**
	 * Sums yssr, ynse and jmse per key into the three caller-owned maps. It is called for both the
	 * current and the prior-year rows, whatever the parameter names say. The tax system is fixed
	 * at 1 in the key, matching the taxationsys filter.
	 */
	private void calAmount(DynamicObjectCollection lastcollection, Map<String, BigDecimal> sntqSrMap,
			Map<String, BigDecimal> sntqSeMap, Map<String, BigDecimal> sntqJmMap) {
		for (DynamicObject dyo : lastcollection) {
			String org = dyo.getString("org");
			String taxsystem = "1";
			String taxtype = dyo.getString("taxtype");
			String taxareagroup = dyo.getString("taxareagroup");
			String skssqq = DateUtils.format(dyo.getDate("skssqq"), "yyyy-MM-dd");
			String skssqz = DateUtils.format(dyo.getDate("skssqz"), "yyyy-MM-dd");
			String templatetype = dyo.getString("type");
			String key = org.concat("#").concat(taxsystem).concat("#").concat(taxtype).concat("#")
					.concat(taxareagroup).concat("#").concat(templatetype).concat("#").concat(skssqq).concat("#")
					.concat(skssqz);
			// getOrDefault starts each key at zero; two rows under one key with ynse 100 and 50
			// store 150.
			sntqSrMap.put(key, sntqSrMap.getOrDefault(key, BigDecimal.ZERO).add(dyo.getBigDecimal("yssr")));
			sntqSeMap.put(key, sntqSeMap.getOrDefault(key, BigDecimal.ZERO).add(dyo.getBigDecimal("ynse")));
			sntqJmMap.put(key, sntqJmMap.getOrDefault(key, BigDecimal.ZERO).add(dyo.getBigDecimal("jmse")));
		}
	}

	/**
	 * Finds the reference rate for one report line and returns its formatted average rate, the
	 * deviation of sflRate from that average, and the min~max range. When no rate matches, all
	 * three values are null.
	 */
	private Triple<String, String, String> getRefRate(long taxsystem, long taxareagroup, long taxtype, Long sshyId,
			String sshyName, Date skssqq, Date skssqz, BigDecimal sflRate, List<DynamicObject> rateList) {
		if (CollectionUtils.isEmpty(rateList)) {
			return Triple.of(null, null, null);
		}
		List<DynamicObject> dyoList = new ArrayList<>(2);
		for (DynamicObject dyo : rateList) {
			long rateTaxsystem = dyo.getLong("taxationsys");
			long rateTaxareagroup = dyo.getLong("taxareagroup");
			long rateTaxtype = dyo.getLong("taxcategory");
			Date activedate = dyo.getDate("activedate");
			Date expdate = dyo.getDate("expdate");
			// Tax system, area group and tax category must all equal the line's values.
			if (rateTaxsystem != taxsystem || taxareagroup != rateTaxareagroup || rateTaxtype != taxtype) {
				continue;
			}
			// The rate must be valid over the whole period: active on or before its start and
			// expiring on or after its end. A rate that covers only part of the period is skipped.
			if (activedate.compareTo(skssqq) > 0 || expdate.compareTo(skssqz) < 0) {
				continue;
			}
			dyoList.add(dyo);
		}

		if (CollectionUtils.isEmpty(dyoList)) {
			return Triple.of(null, null, null);
		}
		// 有行业ID按行业ID匹配，否则按行业名称匹配
		Optional<DynamicObject> refRateOptional = sshyId != null
				? dyoList.stream().filter(m -> m.getLong("industrycode") == sshyId).findFirst()
				: dyoList.stream().filter(m -> StringUtils.equals(m.getString("industrycode.name"), sshyName))
						.findFirst();
		// When several rates fit, findFirst keeps the first in query order.
		if (!refRateOptional.isPresent()) {
			return Triple.of(null, null, null);
		}
		DynamicObject dyo = refRateOptional.get();
		// Stored rates are fractions: 0.025 becomes 2.50% after multiplying by 100 and rounding
		// half up to two decimals.
		BigDecimal avgrate = dyo.getBigDecimal("avgrate");
		BigDecimal minrate = dyo.getBigDecimal("minrate");
		BigDecimal maxrate = dyo.getBigDecimal("maxrate");
		// 平均税负率
		String avgrateStr = avgrate == null ? null
				: avgrate.multiply(new BigDecimal("100")).setScale(2, RoundingMode.HALF_UP) + "%";
		String minrateStr = minrate == null ? null
				: minrate.multiply(new BigDecimal("100")).setScale(2, RoundingMode.HALF_UP) + "%";
		String maxrateStr = maxrate == null ? null
				: maxrate.multiply(new BigDecimal("100")).setScale(2, RoundingMode.HALF_UP) + "%";
		// 偏差幅度 公式：（税负率/100-平均税负率）/平均税负率
		BigDecimal pcfdRate = sflRate != null && avgrate != null && avgrate.compareTo(BigDecimal.ZERO) != 0
				? sflRate.divide(new BigDecimal("100"), 4, RoundingMode.HALF_UP).subtract(avgrate)
						.divide(avgrate, 4, RoundingMode.HALF_UP).multiply(new BigDecimal("100"))
						.setScale(2, RoundingMode.HALF_UP)
				: null;
		// sflRate is a percentage. For 3.00 against an average of 0.0250: 0.0300 minus 0.0250 is
		// 0.0050, divided by 0.0250 is 0.2000, times 100 is 20.00%. A null or zero average leaves
		// the deviation null.
		String pcfd = pcfdRate == null ? null : pcfdRate + "%";
		// The third value is the range, written as "min~max"; a missing bound is left empty.
		return Triple.of(avgrateStr, pcfd, StringUtils.defaultString(minrateStr) + "~" + StringUtils.defaultString(maxrateStr));
	}

	/**
	 * 查询三方数据
	 *
	 */
	private DataSet calOverseas(List<QFilter> hwsFilters, List<QFilter> hwsLastqFilters) {
		// Only report configurations for these three template numbers are read, and only when
		// enabled and in status C. With none found, the third-party part is empty.
		List<String> types = new ArrayList<>(8);
		types.add("OVERSEAS-CIT-01");
		types.add("OVERSEAS-VAT-01");
		types.add("USA-CIT-01");
		QFilter filter = new QFilter("sbbthreetype.number", "in", types).and("enable", "=", Boolean.TRUE)
				.and("status", "=", "C");
		DynamicObjectCollection rptDataList = QueryServiceHelper.query("tctsa_rpt_data",
				"id,number,sbbthreetype.number,sbbthreetype.id", filter.toArray());
		List<Long> ids = rptDataList.stream().map(m -> m.getLong("id")).distinct().collect(Collectors.toList());
		if (CollectionUtils.isEmpty(ids)) {
			return emptyResultDataSet();
		}
		// 3.1 根据配置信息得到三方的数据
		DataSet result = null;
		// 4.1得到上年同期三方的数据
		DataSet lastresult = null;
		try {
			// 征收类型未包含 zxsb 时不取三方数据
			Optional<QFilter> filterOptional = hwsFilters.stream().filter(m -> "levytype".equals(m.getProperty()))
					.findFirst();

			// A levytype filter without zxsb means third-party data is excluded. With no levytype
			// filter, the data is read.
			if (filterOptional.isPresent()) {
				QFilter qFilter = filterOptional.get();
				List<String> value = (List<String>) qFilter.getValue();
				if (!value.contains("zxsb") ) {
					return emptyResultDataSet();
				}
			}
			// levytype is removed from both lists after the check. The stream builds new lists, so
			// the additions below leave the caller's lists unchanged.
			hwsFilters = hwsFilters.stream().filter(m -> !"levytype".equals(m.getProperty()))
					.collect(Collectors.toList());
			hwsLastqFilters = hwsLastqFilters.stream().filter(m -> !"levytype".equals(m.getProperty()))
					.collect(Collectors.toList());
			// 只取状态为C且用途为sjjt的数据
			QFilter and = new QFilter("billstatus", "=", "C").and("draftpurpose", "=", "sjjt");
			// Both periods get the same condition: bill status C and purpose sjjt.
			hwsFilters.add(and);
			hwsLastqFilters.add(and);
			for (DynamicObject rptConfig : rptDataList) {
				// Each configuration works on its own copies, so its templateid condition does not
				// carry over to the next one.
				List<QFilter> filters = new ArrayList<>(hwsFilters);
				List<QFilter> lastFilters = new ArrayList<>(hwsLastqFilters);
				Long typeId = rptConfig.getLong("sbbthreetype.id");
				filters.add(new QFilter("templateid", "=", typeId));
				lastFilters.add(new QFilter("templateid", "=", typeId));
				// 本期数据
				DataSet valueRows = RptDataSetFacility.getValueRows(rptConfig.getLong("id"), filters);
				// A configuration with no current rows is skipped entirely, including its
				// prior-year rows.
				if (valueRows == null || valueRows.isEmpty()) {
					continue;
				}
				// 合并各配置的本期数据
				result = (result == null) ? valueRows : result.union(valueRows);
				// 上年同期数据
				DataSet lastValueRows = RptDataSetFacility.getValueRows(rptConfig.getLong("id"), lastFilters);
				if (lastValueRows == null || lastValueRows.isEmpty()) {
					continue;
				}
				lastresult = (lastresult == null) ? lastValueRows : lastresult.union(lastValueRows);
			}
		} catch (Exception e) {
			// A failure on any configuration discards every third-party row collected so far.
			String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
			logger.error("查询异常:" + exceptionStackTraceMessage);
			return emptyResultDataSet();
		}
		return mergeOverseasDataset(result, lastresult);
	}

	private DataSet mergeOverseasDataset(DataSet dataSet, DataSet lastYearDataset) {
		Collection<Object[]> result = new ArrayList<>(12);
		// Without current rows nothing is compared, whatever the prior-year set holds.
		if (dataSet == null || dataSet.isEmpty()) {
			return emptyResultDataSet();
		}
		// 本期数据按税款所属期起排序，上年同期数据按key存放
		dataSet = dataSet.copy().orderBy(new String[] { "skssqq asc" });
		Map<String, BigDecimal> qntqSrMap = new HashMap<>(8);
		Map<String, BigDecimal> qntqSeMap = new HashMap<>(8);
		// The prior-year key is org#taxsystem#taxtype#taxareagroup#start#end, without the table
		// type used in calNuOverseas. A later row with the same key replaces the earlier value
		// rather than adding to it.
		if (lastYearDataset != null) {
			for (Row row : lastYearDataset) {
				String org = row.getString("org");
				String taxsystem = row.getString("taxsystem");
				String taxtype = row.getString("taxtype");
				String taxareagroup = row.getString("taxareagroup");
				String skssqq = row.getString("skssqq");
				String skssqz = row.getString("skssqz");
				String key = org.concat("#").concat(taxsystem).concat("#").concat(taxtype).concat("#")
						.concat(taxareagroup).concat("#").concat(skssqq).concat("#").concat(skssqz);
				// Amounts arrive as strings and are parsed; null stays null.
				BigDecimal ynse = row.getString("ynse") == null ? null : new BigDecimal(row.getString("ynse"));
				BigDecimal ynsr = row.getString("ynsr") == null ? null : new BigDecimal(row.getString("ynsr"));
				qntqSrMap.put(key, ynsr);
				qntqSeMap.put(key, ynse);
			}
		}
		QFilter filter = new QFilter("id", "!=", 0L);
		DynamicObjectCollection tdmRefTaxrates = QueryServiceHelper.query("tdm_ref_taxrate",
				"taxationsys,taxareagroup,taxcategory,activedate,expdate,avgrate,minrate,maxrate,industrycode,industrycode.name",
				filter.toArray());
		// datasetnew is iterated while dataSet goes to getTaxpayerMap, so each read has its own
		// copy.
		DataSet datasetnew = dataSet.copy();
		// 获取纳税人信息
		Map<String, String> taxpayerMap = TctsaTaxOrgBusiness.getTaxpayerMap(dataSet, "org", "taxsystem");
		for (Row row : datasetnew) {
			// 只取非中国税制的三方数据
			String taxsystemStr = row.getString("taxsystem");
			// Rows with tax system 1 or no tax system are skipped, since calNuOverseas supplies
			// the China system data.
			if (StringUtils.isEmpty(taxsystemStr) || "1".equals(taxsystemStr)) {
				continue;
			}
			String org = row.getString("org");
			String orgname = row.getString("orgname");
			long taxareagroup = Long.parseLong(row.getString("taxareagroup"));
			long taxsystem = Long.parseLong(row.getString("taxsystem"));
			String taxpayer = "";
			if (taxpayerMap.containsKey(org + "_" + taxsystem)) {
				taxpayer = taxpayerMap.get(org + "_" + taxsystem);
			}
			long taxtype = Long.parseLong(row.getString("taxtype"));
			// The dates are parsed from yyyy-MM-dd text so they can be reformatted for display and
			// moved back one year for the key.
			Date skssqq = DateUtils.stringToDate2(row.getString("skssqq"), "yyyy-MM-dd");
			Date skssqz = DateUtils.stringToDate2(row.getString("skssqz"), "yyyy-MM-dd");
			String skssqqz = DateUtils.format(skssqq, TctsaConstant.FORMAT) + "~"
					+ DateUtils.format(skssqz, TctsaConstant.FORMAT);
			BigDecimal ynse = row.getString("ynse") == null ? null : new BigDecimal(row.getString("ynse"));
			BigDecimal ynsr = row.getString("ynsr") == null ? null : new BigDecimal(row.getString("ynsr"));
			// Third-party rows carry no reduction, so null is used for both the current and the
			// prior-year reduction.
			BigDecimal jmse = null;
			BigDecimal sflRate = RptUtils.getSflRate(ynse, ynsr, jmse, 4, 2);
			String sfl = sflRate == null ? null : sflRate + "%";
			String key = org.concat("#").concat(String.valueOf(taxsystem)).concat("#").concat(String.valueOf(taxtype))
					.concat("#").concat(String.valueOf(taxareagroup)).concat("#")
					.concat(DateUtils.format(DateUtils.addYear(skssqq, -1), "yyyy-MM-dd")).concat("#")
					.concat(DateUtils.format(DateUtils.addYear(skssqz, -1), "yyyy-MM-dd"));
			BigDecimal qntqynsr = qntqSrMap.get(key);
			BigDecimal qntqynse = qntqSeMap.get(key);
			BigDecimal sntqjmse = null;
			BigDecimal sntqsflRate = RptUtils.getSflRate(qntqynse, qntqynsr, sntqjmse, 4, 2);
			String sntqsfl = sntqsflRate == null ? null : sntqsflRate + "%";// 上年同期税负率
			BigDecimal tbbdlRate = RptUtils.getTbbdl(ynse, ynsr, jmse, qntqynse, qntqynsr, sntqjmse);
			String tbbdl = tbbdlRate == null ? null : tbbdlRate + "%";// 同比变动率
			String glqy = row.getString("glqy");
			String sshyName = row.getString("sshy");
			String templatetype = row.getString("templatetype");
			String id = row.getString("id");
			String billno = row.getString("billno");
			// No industry id exists for these rows, so the reference rate is matched by the row's
			// industry name.
			Triple<String, String, String> refRate = getRefRate(taxsystem, taxareagroup, taxtype, null, sshyName,
					skssqq, skssqz, sflRate, tdmRefTaxrates);
			Object[] rowData = new Object[] { orgname, taxpayer, taxsystem, taxareagroup, taxtype, skssqqz, ynse, jmse,
					ynsr, sfl, qntqynse, sntqjmse, qntqynsr, sntqsfl, tbbdl, refRate.getLeft(), refRate.getMiddle(),
					refRate.getRight(), glqy, sshyName, billno, templatetype, id };
			result.add(rowData);
		}
		CollectionInput inputs = new CollectionInput(ROW_META, result);
		return Algo.create(this.getClass().getName()).createDataSet(inputs);
	}

	/**
	 * Empty DataSet with ROW_META, returned on every empty or failed path so that unions and
	 * totals keep the same columns.
	 */
	private DataSet emptyResultDataSet() {
		CollectionInput inputs = new CollectionInput(ROW_META, new ArrayList<>());
		return Algo.create(this.getClass().getName() + "emptyResultDataSet").createDataSet(inputs);
	}

	private Map<Long, List<DynamicObject>> queryTaxMainInfo(List<Long> orgs) {
		// Groups tax main records by org id; calNuOverseas skips orgs that are absent from this
		// map.
		List<DynamicObject> labels = TaxcMainServiceHelper.getTaxcMain(orgs, null);
		return labels.stream().collect(Collectors.groupingBy(s -> s.getLong("orgid.id")));
	}

	private Map<String, List<QFilter>> getFilters(FilterInfo filterInfo, Map<String, String> map, String type) {
		List<FilterItemInfo> list = filterInfo.getFilterItems();
		// Both lists are built in one pass; the prior-year list differs only in its date bounds,
		// which are moved back a year.
		List<QFilter> qFilters = new ArrayList<>(8);
		List<QFilter> lastqFilters = new ArrayList<>(8);
		for (FilterItemInfo filter : list) {
			// Filter items without a value add no condition.
			if (null == filter || null == filter.getValue()) {
				continue;
			}
			QFilter qFilter = getSingleFilter(filter, map, 0, type);
			if (null != qFilter) {
				qFilters.add(qFilter);
			}
			QFilter lastqFilter = getSingleFilter(filter, map, 1, type);
			if (null != qFilter) {
				lastqFilters.add(lastqFilter);
			}

		}
		Map<String, List<QFilter>> resultMap = new HashMap<>(16);
		resultMap.put("year", qFilters);
		resultMap.put("lastyear", lastqFilters);
		return resultMap;
	}

	private QFilter getSingleFilter(FilterItemInfo filterItemInfo, Map<String, String> map, int year, String type) {
		QFilter qFilter = null;
		String name = filterItemInfo.getPropName();
		// A name found in the map becomes an in filter on the mapped field; an empty id list adds
		// no condition.
		if (map.containsKey(name)) {
			String valueKey = map.get(name);
			List<Long> ids = RptUtils.getFilterValueIds(filterItemInfo);
			if (CollectionUtils.isNotEmpty(ids)) {
				qFilter = new QFilter(valueKey, "in", ids);
			}
		} else if ("startdate".equals(name)) {
			// The start is widened to the first day of its month and moved back by year years, so
			// year 1 gives the prior-year bound.
			qFilter = new QFilter("skssqq", ">=",
					DateUtils.addYear(DateUtils.getFirstDateOfMonth((Date) filterItemInfo.getValue()), -year));
		} else if ("enddate".equals(name)) {
			// The end is widened to the last day of its month and moved back the same way.
			qFilter = new QFilter("skssqz", "<=",
					DateUtils.addYear(DateUtils.getLastDateOfMonth2((Date) filterItemInfo.getValue()), -year));
		} else if ("declaretype".equals(name)) {
			if (filterItemInfo.getValue() != null) {
				// A value such as A,,B yields A and B; empty parts are dropped.
				List<String> declareType = Arrays.stream(filterItemInfo.getValue().toString().split(","))
						.filter(StringUtils::isNotEmpty).collect(Collectors.toList());
				// tjsjb stores the declaration type in type, while third-party data uses
				// templatetype.
				String field = "tjsjb".equals(type) ? "type" : "templatetype";
				qFilter = new QFilter(field, "in", declareType);
			}
		} else if ("levytype".equals(name)) {
			// levytype is built for both sources; calOverseas checks it for zxsb and then removes
			// it from the third-party lists.
			String value = (String) filterItemInfo.getValue();
			if (StringUtils.isNotEmpty(value)) {
				List<String> collect = Arrays.stream(value.split(",")).filter(StringUtils::isNotEmpty)
						.collect(Collectors.toList());
				qFilter = new QFilter("levytype", "in", collect);
			}
		}
		// Other names, such as taxareagroups and industryname, return null and are applied later
		// in memory.
		return qFilter;
	}
}
