# A sample composed component: a clock source driving a counter, whose count is exported.
package require -exact sopc 10.1

set_module_property NAME pair
set_module_property VERSION 1.0
set_module_property GROUP Examples
set_module_property COMPOSE_CALLBACK compose

add_parameter COUNT_WIDTH INTEGER 4 "Bits of the counter"

add_interface count conduit end

proc compose {} {
    add_instance clk0 clock_source
    add_instance c0 counter
    set_instance_parameter_value c0 WIDTH [get_parameter_value COUNT_WIDTH]
    add_connection clk0.clk_out c0.clk
    set_interface_property count EXPORT_OF c0.count
}
