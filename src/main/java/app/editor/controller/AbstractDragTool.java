/*
 * Empty abstract base: adds no members, so VelocityTool gets only BaseController's behaviour
 * through it.
 */
package app.editor.controller;

public abstract class AbstractDragTool extends BaseController {
}
