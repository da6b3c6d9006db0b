-- Custom tables (ct_*) of the program, created when the host starts.

-- Grid events of the points of delivery (004_pod jobs): pod code, status, type, nature, date, rejection.
create table if not exists ct_pod_event (
    id bigserial primary key,
    cf_pevent_ext_id varchar(255),
    cf_pevent_statut_core varchar(255),
    cf_pevent_event_type varchar(255),
    cf_pevent_event_nature varchar(255),
    cf_pevent_event_date timestamp,
    cf_pevent_puiss_souscrite varchar(255),
    cf_pevent_err_code varchar(255),
    cf_pevent_err_message varchar(2000)
);
