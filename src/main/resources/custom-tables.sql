-- Custom tables (ct_*) of the program, created when the host starts.

-- Grid events of the points of delivery (POD event jobs): pod code, status, type, nature, date, rejection.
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

-- Simulated billing (016 ObrotoSimulatedBillingApi): the simulated operations of a subscription (code = charge code)
create table if not exists ct_simulated_operation (id bigserial primary key, code varchar(255), subscription varchar(255),
    start_date timestamp, end_date timestamp, quantity numeric(23, 12), amount_with_tax numeric(23, 12),
    amount_without_tax numeric(23, 12), creation_date timestamp);
create table if not exists ct_simulated_charges (id bigserial primary key, charge_code varchar(255), simulated boolean,
    simulation_quantity boolean, simulation_amount boolean);

-- Card-payment SFTP import (006 CustomFtpAdapterJobBean): the error codes and the log of each run's files
create table if not exists ct_card_payment_error_code (id bigserial primary key, code varchar(50) unique, libelle varchar(255));
insert into ct_card_payment_error_code (code, libelle) values
    ('ERR_IMP_001', 'Connexion au serveur SFTP impossible'),
    ('ERR_IMP_002', 'Erreur de récupération ou de déchiffrement du fichier'),
    ('ERR_IMP_900', 'Fichier récupéré et déchiffré')
    on conflict (code) do nothing;
create table if not exists ct_card_payment_log (id bigserial primary key, date timestamp, file_name varchar(255),
    error_code_id bigint references ct_card_payment_error_code (id));

-- SLM terminal reports received (015 TerminalReportApi), read back by the subscription report job (011)
create table if not exists slm_file (id bigserial primary key, filename varchar(255), status varchar(255), created timestamp,
    self_declaration boolean, billing_account_code varchar(255));
-- Ingenico contracts (015 ContractIngService), one per code
create table if not exists ct_contract_ing (id bigserial primary key, code varchar(255), price numeric(23, 12), command_post varchar(255));
-- Quantity changes of the service instances for revenue recognition (015 RecognizeRevenueService)
create table if not exists ct_recognize_revenue (id bigserial primary key, service_instance_id bigint, product_code varchar(255),
    previous_quantity bigint, quantity bigint, change_date timestamp);
-- History of the actions on terminals (015 HistoryApi)
create table if not exists ct_terminal_history (id bigserial primary key, serial_number varchar(255), subscription_code varchar(255),
    billing_account_code varchar(255), action varchar(255), action_date timestamp, username varchar(255));
