// megafunction wizard: %Counter v1.0%
// GENERATION: DEFERRED
// A variation of the counter component: a 16-bit counter.
// Retrieval info: <instance entity-name="counter" version="1.0">
// Retrieval info:   <generic name="WIDTH" value="16"/>
// Retrieval info: </instance>
module my_counter (input wire clk, output wire [15:0] q);
endmodule
