# A sample component: a clock source with no HDL of its own.
package require -exact sopc 10.1

set_module_property NAME clock_source
set_module_property VERSION 1.0
set_module_property GROUP Examples
set_module_property TOP_LEVEL_HDL_FILE clock_source.v
set_module_property TOP_LEVEL_HDL_MODULE clock_source
set_module_property ANALYZE_HDL FALSE

add_interface clk_out clock start
add_interface_port clk_out clk_out clk Output 1
