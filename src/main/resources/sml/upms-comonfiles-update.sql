<if test="#{'delete'.eq(opType)}">
delete from ${tableName:upms_commonfile} where id = #{id}
</if>
<if test="#{'delete'.ne(opType)}">
insert into ${tableName:upms_commonfile}(id, file_name, file_url, file_size, create_time)
values (#{id}, #{file_name}, #{file_url}, cast(#{file_size} as bigint), current_timestamp)
</if>
