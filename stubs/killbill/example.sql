-- Example data for the host stand-in: product flavors with premium support, and a VAT code.
INSERT INTO cartwheel_flavor (product_slug, original_product_slug) VALUES ('m1-small', 'compute-instance');
INSERT INTO easytax_tax_codes (kb_tenant_id, tax_zone, tax_code, tax_rate, valid_from_date, created_date)
    VALUES ('11111111-1111-1111-1111-111111111111', 'SA', 'VAT', 0.15, '2020-01-01', CURRENT_TIMESTAMP);
