package kd.taxc.tctsa.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctsa.common.enums.TreeShowTypeEnum;
import kd.taxc.tctsa.common.util.BigDecimalUtil;

/**
 * Turns the rows of an org report into the rows of its tree list. Every input column is kept and
 * two text columns are appended: rowid and pid, the id of the parent row ("0" for a root).
 */
public class OrgTreeReportDataHelper {

    private static final String ROW_ID = "rowid";
    private static final String PARENT_ID = "pid";
    private static final String ROOT = "0";
    /** Column of the org name and of the org id in the reports' rows. */
    private static final String ORG_NAME = "orgcol";
    private static final String ORG_ID = "orgid";

    /** The org filter needs no rewriting: the query param is returned as it is. */
    public static ReportQueryParam queryOrgTree(ReportQueryParam queryParam) {
        return queryParam;
    }

    /**
     * Tile (or showFlag true): the rows as roots in input order, the total rows last. Step: one
     * summary node per selected org that has rows in its subtree, under the node of its nearest
     * selected ancestor (parents from bos_org.parent). A node shows the org name and id, the
     * colorTotal marks and, for each sum field, the sum over its own rows and its descendants';
     * its children are its own rows followed by the child org nodes. The total rows (all colorTotal
     * entries match) follow as roots.
     */
    public static DataSet getOrgDateSet(Boolean showFlag, Map<String, Object> colorTotal, List<String> sumFields, List orgIds,
                                        String showType, String algoKey, DataSet data) {
        String[] fields = data.getRowMeta().getFieldNames();
        DataType[] types = data.getRowMeta().getDataTypes();
        Tree tree = new Tree(Arrays.asList(fields), colorTotal);
        List<Object[]> details = new ArrayList<>();
        List<Object[]> totals = new ArrayList<>();
        for (Row row : data) {
            Object[] cells = new Object[fields.length + 2];
            for (int i = 0; i < fields.length; i++) {
                cells[i] = row.get(i);
            }
            (tree.isTotal(cells) ? totals : details).add(cells);
        }
        if (Boolean.TRUE.equals(showFlag) || !TreeShowTypeEnum.STEP.getCode().equals(showType)) {
            details.forEach(cells -> tree.add(cells, ROOT));
        } else {
            tree.addSteps(details, toIds(orgIds), sumFields);
        }
        totals.forEach(cells -> tree.add(cells, ROOT));

        String[] outFields = Arrays.copyOf(fields, fields.length + 2);
        outFields[fields.length] = ROW_ID;
        outFields[fields.length + 1] = PARENT_ID;
        DataType[] outTypes = Arrays.copyOf(types, types.length + 2);
        outTypes[types.length] = DataType.StringType;
        outTypes[types.length + 1] = DataType.StringType;
        CollectionInput input = new CollectionInput(RowMetaFactory.createRowMeta(outFields, outTypes), tree.rows);
        return Algo.create(algoKey).createDataSet(input);
    }

    /** The distinct ids of a list of ids (Long, other numbers or numeric text), in order. */
    private static List<Long> toIds(List<?> values) {
        return values.stream().map(OrgTreeReportDataHelper::toId).filter(Objects::nonNull).distinct().collect(Collectors.toList());
    }

    /** A number or numeric text as a Long; null, "" and other values give null. */
    private static Long toId(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value == null ? "" : value.toString().trim();
        return text.matches("-?\\d+") ? Long.valueOf(text) : null;
    }

    /** The output rows, and for the step tree the selected orgs with their rows and children. */
    private static class Tree {
        private final List<String> fieldNames;
        private final Map<String, Object> colorTotal;
        private final List<Object[]> rows = new ArrayList<>();
        private List<Long> orgIds;
        private List<String> sumFields;
        /** bos_org rows of the selected orgs and their ancestors, by id. */
        private final Map<Long, DynamicObject> orgs = new HashMap<>();
        /** Own rows of each selected org. */
        private final Map<Long, List<Object[]>> ownRows = new HashMap<>();
        /** Child orgs of each selected org (0: the roots), in selection order. */
        private final Map<Long, List<Long>> children = new HashMap<>();

        Tree(List<String> fieldNames, Map<String, Object> colorTotal) {
            this.fieldNames = fieldNames;
            this.colorTotal = colorTotal == null ? Collections.emptyMap() : colorTotal;
        }

        /** True when every colorTotal entry matches the row's cell (compared as text). */
        boolean isTotal(Object[] cells) {
            return !colorTotal.isEmpty() && colorTotal.entrySet().stream().allMatch(entry -> fieldNames.contains(entry.getKey())
                    && String.valueOf(entry.getValue()).equals(String.valueOf(cells[fieldNames.indexOf(entry.getKey())])));
        }

        /** Appends the row under the parent row and returns its row id. */
        String add(Object[] cells, String parentId) {
            String rowId = String.valueOf(rows.size() + 1);
            cells[fieldNames.size()] = rowId;
            cells[fieldNames.size() + 1] = parentId;
            rows.add(cells);
            return rowId;
        }

        void addSteps(List<Object[]> details, List<Long> orgIds, List<String> sumFields) {
            this.orgIds = orgIds;
            this.sumFields = sumFields;
            loadOrgs();
            for (Object[] cells : details) {
                ownRows.computeIfAbsent(toId(cells[fieldNames.indexOf(ORG_ID)]), k -> new ArrayList<>()).add(cells);
            }
            for (Long org : orgIds) {
                children.computeIfAbsent(selectedAncestor(org), k -> new ArrayList<>()).add(org);
            }
            children.getOrDefault(0L, Collections.emptyList()).forEach(org -> addNode(org, ROOT));
        }

        /** Reads the selected orgs from bos_org, then their parents, up to the roots. */
        private void loadOrgs() {
            Set<Long> asked = new HashSet<>();
            List<Long> toLoad = orgIds;
            while (!toLoad.isEmpty()) {
                asked.addAll(toLoad);
                for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,name,parent", new QFilter("id", "in", toLoad).toArray())) {
                    orgs.put(org.getLong("id"), org);
                }
                toLoad = orgs.values().stream().map(org -> org.getLong("parent"))
                        .filter(parent -> parent != 0L && !asked.contains(parent)).distinct().collect(Collectors.toList());
            }
        }

        /** The nearest ancestor of the org that is also selected; 0 when there is none. */
        private Long selectedAncestor(Long org) {
            DynamicObject row = orgs.get(org);
            while (row != null) {
                Long parent = row.getLong("parent");
                if (orgIds.contains(parent)) {
                    return parent;
                }
                row = orgs.get(parent);
            }
            return 0L;
        }

        /** All rows of the org and of its descendants. */
        private List<Object[]> subtreeRows(Long org) {
            List<Object[]> subtree = new ArrayList<>(ownRows.getOrDefault(org, Collections.emptyList()));
            children.getOrDefault(org, Collections.emptyList()).forEach(child -> subtree.addAll(subtreeRows(child)));
            return subtree;
        }

        /** The org's summary node, then its own rows and its child orgs' nodes under it. */
        private void addNode(Long org, String parentId) {
            List<Object[]> subtree = subtreeRows(org);
            if (subtree.isEmpty()) {
                return;
            }
            Object[] node = new Object[fieldNames.size() + 2];
            set(node, ORG_NAME, orgs.containsKey(org) ? orgs.get(org).getString("name") : String.valueOf(org));
            set(node, ORG_ID, org);
            colorTotal.forEach((key, value) -> set(node, key, value));
            for (String field : sumFields) {
                set(node, field, subtree.stream().map(cells -> fieldNames.contains(field) ? BigDecimalUtil.toDecimal(cells[fieldNames.indexOf(field)]) : BigDecimal.ZERO)
                        .reduce(BigDecimal.ZERO, BigDecimal::add).setScale(2, RoundingMode.HALF_UP));
            }
            String nodeId = add(node, parentId);
            ownRows.getOrDefault(org, Collections.emptyList()).forEach(cells -> add(cells, nodeId));
            children.getOrDefault(org, Collections.emptyList()).forEach(child -> addNode(child, nodeId));
        }

        private void set(Object[] node, String field, Object value) {
            if (fieldNames.contains(field)) {
                node[fieldNames.indexOf(field)] = value;
            }
        }
    }
}
