insert into sys_prop_domain (sys_prop_domain_cd, name) values (1, 'demo');
insert into sys_prop_scope (sys_prop_scope_cd, name) values (1, 'order');
insert into sys_prop_scope (sys_prop_scope_cd, name) values (2, 'pay');
insert into sys_prop_type (sys_prop_type_cd, name) values (0, 'default');
insert into sys_prop_type (sys_prop_type_cd, name) values (1, 'test');

insert into sys_properties values (1, 1, null, 0, 'TIMEOUT', '30');
insert into sys_properties values (2, 1, null, 0, 'TITLE', 'Demo shop');
insert into sys_properties values (3, 1, 1, 0, 'MAX_ITEMS', '100');
insert into sys_properties values (4, 1, 1, 0, 'TERMS', 'TEXT_REF:1');
insert into sys_properties values (5, 1, null, 1, 'TIMEOUT', '5');
insert into sys_properties values (6, 1, 1, 1, 'MAX_ITEMS', '3');
insert into sys_properties values (7, 1, 2, 0, 'CURRENCY', 'EUR');

insert into sys_prop_text (sys_prop_text_cd, prop_text) values (1, 'Orders are final once paid.');
