select $value$
