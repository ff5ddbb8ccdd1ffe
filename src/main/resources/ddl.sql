CREATE TABLE premium_support (
    id int NOT NULL,
    start_date date NOT NULL,
    end_date date DEFAULT NULL,
    status varchar(50) DEFAULT NULL,
    customer_id int NOT NULL,
    subscription_id int NOT NULL,
    PRIMARY KEY (id)
);

CREATE TABLE cartwheel_flavor (
    product_slug varchar(255) NOT NULL,
    original_product_slug varchar(255) NOT NULL,
    PRIMARY KEY (product_slug)
);

CREATE TABLE cartwheel_invoice_items (
    item_id varchar(36) NOT NULL,
    invoice_id varchar(36) NOT NULL,
    category varchar(50) DEFAULT NULL,
    stcs_chart_of_accounts_category varchar(50) DEFAULT NULL,
    PRIMARY KEY (item_id)
);

CREATE TABLE installment_plan (
    record_id int NOT NULL AUTO_INCREMENT,
    id varchar(36) NOT NULL,
    subscription_id varchar(36) NOT NULL,
    account_id varchar(36) NOT NULL,
    description varchar(255) DEFAULT NULL,
    total_amount decimal(15,9) NOT NULL,
    months int NOT NULL,
    start_date date NOT NULL,
    created_date datetime NOT NULL,
    tenant_id varchar(36) NOT NULL,
    PRIMARY KEY (record_id),
    UNIQUE (id)
);

CREATE TABLE installment_plan_item (
    record_id int NOT NULL AUTO_INCREMENT,
    id varchar(36) NOT NULL,
    installment_plan_id varchar(36) NOT NULL,
    amount decimal(15,9) NOT NULL,
    due_date date NOT NULL,
    billed_invoice_id varchar(36) DEFAULT NULL,
    billed_invoice_item_id varchar(36) DEFAULT NULL,
    billed_date datetime DEFAULT NULL,
    created_date datetime NOT NULL,
    tenant_id varchar(36) NOT NULL,
    PRIMARY KEY (record_id),
    UNIQUE (id)
);
