module clock_source (output wire clk_out);
endmodule
