// Stand-in of the host platform (kd.bos): the report runtime that opens a report form and fires its plug-ins' events. Not the real API.
package kd.bos.report;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Opens the report form forms/&lt;id&gt;.json from the classpath and plays the host's part: the
 * model, the view and its controls, and the events of open, set, F7 pick, query, hyperlink click
 * and reset. What the plug-ins ask of the view is recorded. Needs StandInDb loaded.
 */
public class ReportRuntime {
    private final JsonNode form;
    private final Map<String, JsonNode> filters = new LinkedHashMap<>();
    private final Map<String, IDataEntityProperty> props = new LinkedHashMap<>();
    /** Basedata column key -> entity. */
    private final Map<String, String> basedataColumns = new HashMap<>();
    private final DataModel model = new DataModel(props);
    private final FormView view;
    private final ReportList reportList = new ReportList("reportlistap");
    private final ReportQueryParam param = new ReportQueryParam();
    private final AbstractReportFormPlugin plugin;
    private List<AbstractReportColumn> columns = new ArrayList<>();
    private final List<Map<String, String>> cells = new ArrayList<>();
    /** Per result row, the keys packageData marked as shown without a hyperlink. */
    private final List<Set<String>> noLinks = new ArrayList<>();
    private String filterSummary;

    private ReportRuntime(JsonNode form) {
        this.form = form;
        FormShowParameter show = new FormShowParameter();
        show.setFormId(form.path("id").asText());
        show.setCaption(form.path("name").asText());
        view = new FormView(model, show);
        for (JsonNode f : form.path("filters")) {
            String key = f.path("key").asText();
            String type = f.path("type").asText();
            FieldProp prop;
            if ("basedata".equals(type)) {
                BasedataProp p = new BasedataProp();
                p.setBaseEntityId(f.path("entity").asText());
                prop = p;
            } else if ("mulbasedata".equals(type)) {
                MulBasedataProp p = new MulBasedataProp();
                p.setBaseEntityId(f.path("entity").asText());
                prop = p;
            } else if ("combo".equals(type) || "mulcombo".equals(type)) {
                ComboProp p = new ComboProp();
                for (JsonNode item : f.path("items")) {
                    p.addItem(item.path("value").asText(), item.path("name").asText());
                }
                prop = p;
            } else {
                prop = "date".equals(type) ? new DateProp() : "boolean".equals(type) ? new BooleanProp() : new FieldProp();
            }
            prop.setName(key);
            prop.setDisplayName(f.path("name").asText());
            filters.put(key, f);
            props.put(key, prop);
            view.addControl("mulbasedata".equals(type) ? new MulBasedataEdit(key, prop)
                    : "basedata".equals(type) ? new BasedataEdit(key, prop) : new FieldEdit(key, prop));
        }
        view.addControl(reportList);
        view.addControl(new ReportFilter("reportfilterap", form.has("showFilterFields") ? form.get("showFilterFields").toString() : ""));
        plugin = (AbstractReportFormPlugin) newInstance(form.path("formPlugin").asText());
        plugin.setView(view);
        plugin.setQueryParam(param);
    }

    /** Reads forms/&lt;formId&gt;.json and fires registerListener, afterCreateNewData, initDefaultQueryParam. */
    public static ReportRuntime open(String formId) {
        try (InputStream in = ReportRuntime.class.getClassLoader().getResourceAsStream("forms/" + formId + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no form " + formId);
            }
            ReportRuntime rt = new ReportRuntime(new ObjectMapper().readTree(in));
            rt.defaults();
            EventObject e = new EventObject(rt.view);
            rt.plugin.registerListener(e);
            rt.plugin.afterCreateNewData(e);
            rt.plugin.initDefaultQueryParam(rt.param);
            return rt;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Sets a field from command-line text, then fires propertyChanged. */
    public void set(String field, String text) {
        Object old = model.getValue(field);
        model.setValue(field, value(filter(field), text));
        ChangeData change = new ChangeData(old, model.getValue(field));
        plugin.propertyChanged(new PropertyChangedArgs(props.get(field), new ChangeData[]{change}));
    }

    /** The rows (id, number, name) the F7 picker of a basedata field offers; empty when cancelled. */
    public List<DynamicObject> pick(String field) {
        BasedataEdit edit = view.getControl(field);
        ListShowParameter show = new ListShowParameter();
        String entity = filter(field).path("entity").asText();
        show.setBillFormId(entity);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(edit, edit.getProperty(), show);
        for (BeforeF7SelectListener listener : edit.getBeforeF7SelectListeners()) {
            listener.beforeF7Select(evt);
        }
        if (evt.isCancel()) {
            return new ArrayList<>();
        }
        List<QFilter> qFilters = new ArrayList<>(evt.getCustomQFilters());
        qFilters.addAll(show.getListFilterParameter().getQFilters());
        return QueryServiceHelper.query(entity, "id,number,name", qFilters.toArray(new QFilter[0]));
    }

    /** Runs a query as the host does; false when verifyQuery refused it (or the query plug-in threw KDBizException). */
    public boolean query() {
        List<FilterItemInfo> items = param.getFilter().getFilterItems();
        items.clear();
        for (String key : filters.keySet()) {
            FilterItemInfo item = new FilterItemInfo();
            item.setPropName(key);
            Object value = model.getValue(key);
            if (props.get(key) instanceof MulBasedataProp) {
                DynamicObjectCollection objs = new DynamicObjectCollection();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    objs.add(row.getDynamicObject("fbasedataid"));
                }
                value = objs.isEmpty() ? null : objs;
                item.setCompareType(objs.isEmpty() ? "67" : null);
            }
            item.setValue(value);
            items.add(item);
        }
        if (!plugin.verifyQuery(param)) {
            return false;
        }
        plugin.beforeQuery(param);
        AbstractReportListDataPlugin dataPlugin = (AbstractReportListDataPlugin) newInstance(form.path("queryPlugin").asText());
        dataPlugin.setQueryParam(param);
        DataSet ds;
        try {
            ds = dataPlugin.query(param, null);
            columns = dataPlugin.getColumns(makeColumns(form.path("columns")));
        } catch (KDBizException e) {
            // The host shows a business exception of the query as an error message.
            view.showErrorNotification(e.getMessage());
            return false;
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        plugin.afterCreateColumn(new CreateColumnEvent(columns));
        plugin.setTreeReportList(new TreeReportListEvent(form.path("tree").asBoolean()));
        List<DynamicObject> rows = reportList.getRows();
        rows.clear();
        if (ds != null) {
            String[] names = ds.getRowMeta().getFieldNames();
            for (Row r : ds) {
                DynamicObject row = new DynamicObject();
                for (int i = 0; i < names.length; i++) {
                    Object v = r.get(i);
                    String entity = basedataColumns.get(names[i]);
                    // A basedata id that finds no row is an empty basedata value.
                    row.set(names[i], entity == null || v == null || v instanceof DynamicObject ? v : DataModel.load(v, entity));
                }
                rows.add(row);
            }
            ds.close();
        }
        cells.clear();
        noLinks.clear();
        for (DynamicObject row : rows) {
            Map<String, String> texts = new HashMap<>();
            Set<String> noLink = new HashSet<>();
            for (ReportColumn c : leaves(columns)) {
                if (!c.isHide()) {
                    PackageDataEvent evt = new PackageDataEvent(c, row, row.get(c.getFieldKey()));
                    plugin.packageData(evt);
                    Object v = evt.getFormatValue();
                    // A decimal column shows a number at scale 2, as the host's grid does.
                    texts.put(c.getFieldKey(), text(c instanceof DecimalReportColumn && v instanceof Number
                            ? new BigDecimal(v.toString()).setScale(2, RoundingMode.HALF_UP) : v));
                    noLink.addAll(evt.getNoLinkKey());
                }
            }
            cells.add(texts);
            noLinks.add(noLink);
        }
        plugin.afterQuery(param);
        FormatShowFilterEvent evt = new FormatShowFilterEvent();
        plugin.formatDisplayFilterField(evt);
        filterSummary = evt.getFormatedFilterString();
        return true;
    }

    /** A hyperlink click on the cell of that field in that result row; none where packageData removed the link or the cell shows nothing. */
    public void click(String field, int row) {
        if (row < noLinks.size() && (noLinks.get(row).contains(field) || cell(row, field).isEmpty())) {
            return;
        }
        HyperLinkClickEvent evt = new HyperLinkClickEvent(reportList, reportList.getRows().get(row), field, row);
        for (HyperLinkClickListener listener : reportList.getHyperLinkListeners()) {
            listener.hyperLinkClick(evt);
        }
    }

    /** The model's defaults again, then afterDoOperation "reset". */
    public void reset() {
        defaults();
        plugin.afterDoOperation(new AfterDoOperationEventArgs("reset"));
    }

    public List<String> messages() {
        return view.messages;
    }

    public List<FormShowParameter> shownForms() {
        return view.shownForms;
    }

    public List<String> viewCalls() {
        return view.viewCalls;
    }

    public IDataModel model() {
        return model;
    }

    public List<AbstractReportColumn> columns() {
        return columns;
    }

    /** Keys of the leaf columns not hidden, in order. */
    public List<String> shownColumnKeys() {
        List<String> keys = new ArrayList<>();
        for (ReportColumn c : leaves(columns)) {
            if (!c.isHide()) {
                keys.add(c.getFieldKey());
            }
        }
        return keys;
    }

    public List<DynamicObject> rows() {
        return reportList.getRows();
    }

    /** The shown text of a cell after packageData; "" for none. */
    public String cell(int row, String key) {
        String text = cells.get(row).get(key);
        return text == null ? "" : text;
    }

    /** Tree depth of a row from its rowid/pid chain, 0 for a root. */
    public int level(int row) {
        List<DynamicObject> rows = reportList.getRows();
        Map<String, String> parents = new HashMap<>();
        for (DynamicObject r : rows) {
            parents.put(r.getString("rowid"), r.getString("pid"));
        }
        int level = 0;
        String pid = rows.get(row).getString("pid");
        while (pid != null && !"0".equals(pid) && parents.containsKey(pid) && level < rows.size()) {
            level++;
            pid = parents.get(pid);
        }
        return level;
    }

    public String filterSummary() {
        return filterSummary;
    }

    private JsonNode filter(String field) {
        if (!filters.containsKey(field)) {
            throw new IllegalArgumentException("no filter field " + field);
        }
        return filters.get(field);
    }

    private void defaults() {
        for (JsonNode f : filters.values()) {
            JsonNode d = f.get("default");
            model.setValue(f.path("key").asText(), value(f, d == null ? "" : d.asText()));
        }
    }

    /** Command-line text as the field's model value (ids stay ids; the model loads them). */
    private static Object value(JsonNode filter, String text) {
        String type = filter.path("type").asText();
        if ("boolean".equals(type)) {
            return Boolean.valueOf(text);
        }
        if (text == null || text.isEmpty()) {
            return null;
        }
        if ("mulbasedata".equals(type)) {
            return text.split(",");
        }
        if ("date".equals(type)) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd").parse(text);
            } catch (ParseException e) {
                throw new IllegalArgumentException("not a date: " + text);
            }
        }
        // A multi-select combo holds its values comma-wrapped, ",a,b,", as the host stores them.
        return "mulcombo".equals(type) && !text.startsWith(",") ? "," + text + "," : text;
    }

    private List<AbstractReportColumn> makeColumns(JsonNode nodes) {
        List<AbstractReportColumn> list = new ArrayList<>();
        for (JsonNode n : nodes) {
            AbstractReportColumn column;
            if (n.has("children")) {
                ReportColumnGroup group = new ReportColumnGroup();
                group.getChildren().addAll(makeColumns(n.get("children")));
                column = group;
            } else {
                String type = n.path("type").asText();
                ReportColumn c = "decimal".equals(type) ? new DecimalReportColumn() : new ReportColumn();
                c.setFieldKey(n.path("key").asText());
                c.setFieldType(type);
                if ("basedata".equals(type)) {
                    basedataColumns.put(c.getFieldKey(), n.path("entity").asText());
                }
                column = c;
            }
            column.setCaption(new LocaleString(n.path("caption").asText()));
            list.add(column);
        }
        return list;
    }

    private static List<ReportColumn> leaves(List<AbstractReportColumn> columns) {
        List<ReportColumn> list = new ArrayList<>();
        for (AbstractReportColumn c : columns) {
            if (c instanceof ReportColumnGroup) {
                list.addAll(leaves(((ReportColumnGroup) c).getChildren()));
            } else {
                list.add((ReportColumn) c);
            }
        }
        return list;
    }

    private static String text(Object v) {
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        }
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getString("name");
        }
        return v == null ? "" : v.toString();
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot make " + className, e);
        }
    }
}
