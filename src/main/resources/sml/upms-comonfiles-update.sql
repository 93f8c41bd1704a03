<if test="'@opType' eq 'delete'">
delete from ${tableName:upms_commonfile} where id = #{id}
</if>
<if test="'@opType' ne 'delete'">
insert into ${tableName:upms_commonfile}(id, file_name, file_url, file_size, create_time)
values (#{id}, #{file_name}, #{file_url}, cast(#{file_size} as bigint), current_timestamp)
</if>
