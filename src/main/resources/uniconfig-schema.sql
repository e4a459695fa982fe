-- The configuration platform's tables, as far as QryCfgExecutor reads them.
create table sys_prop_domain (
    sys_prop_domain_cd integer primary key,
    name varchar(100) not null
);

create table sys_prop_scope (
    sys_prop_scope_cd integer primary key,
    name varchar(100) not null
);

create table sys_prop_type (
    sys_prop_type_cd integer primary key,
    name varchar(100) not null
);

create table sys_properties (
    sys_properties_cd integer primary key,
    sys_prop_domain_cd integer not null,
    sys_prop_scope_cd integer,
    sys_prop_type_cd integer not null,
    prop_key varchar(200) not null,
    prop_value varchar(4000)
);

create table sys_prop_text (
    sys_prop_text_cd integer primary key,
    prop_text clob
);
