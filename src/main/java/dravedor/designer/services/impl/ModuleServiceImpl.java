/*
 * Implements ModuleService with no members, so it adds no behaviour of its own.
 */
package dravedor.designer.services.impl;

import dravedor.designer.services.ModuleService;

public class ModuleServiceImpl implements ModuleService {
}
