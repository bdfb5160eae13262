/*
 * Stand-in for the platform class of that name.
 */
package kd.bos.entity.plugin.args;

public class ReturnOperationArgs {
}
