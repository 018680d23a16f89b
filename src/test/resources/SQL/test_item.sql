--demo_begin
select * from test_item
--demo_end
select name, price from test_item where name like $prefix$
