select id, file_name, file_url, file_size, create_time from ${tableName:upms_commonfile} where id = #{id}
