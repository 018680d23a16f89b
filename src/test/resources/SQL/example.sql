--demo_begin
示例：按名称前缀分页查询商品
--demo_end
select name, price, created from example_item where name like $prefix$
