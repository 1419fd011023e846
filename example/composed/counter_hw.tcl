# A sample component: a counter whose width is a parameter.
package require -exact sopc 10.1

set_module_property NAME counter
set_module_property VERSION 1.0
set_module_property GROUP Examples
set_module_property DISPLAY_NAME "Counter"
set_module_property DESCRIPTION "Counts clock edges on WIDTH bits"
set_module_property TOP_LEVEL_HDL_FILE counter.v
set_module_property TOP_LEVEL_HDL_MODULE counter
set_module_property ANALYZE_HDL FALSE
set_module_property ELABORATION_CALLBACK elaborate

add_file counter.v {SYNTHESIS SIMULATION}

add_parameter WIDTH INTEGER 8 "Bits of the count"
set_parameter_property WIDTH ALLOWED_RANGES 1:32
set_parameter_property WIDTH HDL_PARAMETER true

add_interface clk clock end
add_interface_port clk clk clk Input 1

add_interface count conduit end
add_interface_port count q export Output 1

add_fileset synth QUARTUS_SYNTH generate_synth "Synthesis files"

proc elaborate {} {
    set width [get_parameter_value WIDTH]
    set_port_property q WIDTH $width
    send_message info "q is $width bits wide"
}

proc generate_synth {name} {
    add_fileset_file counter.v VERILOG PATH counter.v
}
