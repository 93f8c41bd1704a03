create table if not exists upms_commonfile (
	id varchar(64) not null primary key,
	file_name varchar(512) not null,
	file_url varchar(1024) not null,
	file_size bigint,
	create_time timestamp default current_timestamp
)
