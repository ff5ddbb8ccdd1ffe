-- Stand-in for the EasyTax plug-in's schema: the tax codes of each tenant and tax zone.
CREATE TABLE easytax_tax_codes (
    record_id int NOT NULL AUTO_INCREMENT,
    kb_tenant_id varchar(36) NOT NULL,
    tax_zone varchar(36) NOT NULL,
    tax_code varchar(255) NOT NULL,
    tax_rate decimal(15,9) NOT NULL,
    valid_from_date date NOT NULL,
    valid_to_date date DEFAULT NULL,
    created_date timestamp NOT NULL,
    PRIMARY KEY (record_id)
);
