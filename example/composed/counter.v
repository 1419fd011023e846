module counter #(parameter WIDTH = 8) (
    input  wire             clk,
    output reg  [WIDTH-1:0] q
);
    always @(posedge clk)
        q <= q + 1'b1;
endmodule
