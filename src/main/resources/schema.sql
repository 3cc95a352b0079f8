create table if not exists report_nms_mis (
    cmcc_prov_prvd_id varchar(32),
    period varchar(16),
    stat_code varchar(32),
    amount numeric,
    report_type_code varchar(16)
);
create table if not exists report_nms_erp (like report_nms_mis);
