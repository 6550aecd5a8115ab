package org.melmevik.polydium.early;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.ext.IExtension;
import org.spongepowered.asm.mixin.transformer.ext.ITargetClassContext;

/**
 * Mixin extension that moves the allocation of generated local-reference wrappers in
 * ChunkBuilderMeshingTask.execute out of loops: each wrapper is created once at method entry
 * and reused instead of being allocated on every pass.
 */
public final class LocalRefHoister implements IExtension {
	private static final String TARGET = "net/caffeinemc/mods/sodium/client/render/chunk/compile/tasks/ChunkBuilderMeshingTask";

	@Override
	public boolean checkActive(MixinEnvironment env) {
		return true;
	}

	@Override
	public void preApply(ITargetClassContext ctx) {}

	@Override
	public void postApply(ITargetClassContext ctx) {
		ClassNode node = ctx.getClassNode();

		if (!node.name.equals(TARGET)) return;

		for (MethodNode method : node.methods) {
			if (method.name.equals("execute")) hoist(method);
		}
	}

	@Override
	public void export(MixinEnvironment env, String name, boolean force, ClassNode clazz) {}

	private static void hoist(MethodNode method) {
		InsnList initializers = new InsnList();

		for (AbstractInsnNode insn : method.instructions.toArray()) {
			if (!(insn instanceof TypeInsnNode newWrapper) || newWrapper.getOpcode() != Opcodes.NEW || !newWrapper.desc.contains("/sugar/impl/ref/generated/")) continue;

			AbstractInsnNode dup = newWrapper.getNext();
			AbstractInsnNode ctor = dup.getNext();
			AbstractInsnNode store = ctor.getNext();

			if (dup.getOpcode() != Opcodes.DUP || !(ctor instanceof MethodInsnNode ctorCall) || !ctorCall.name.equals("<init>")
					|| !ctorCall.desc.equals("()V") || !(store instanceof VarInsnNode storeNode)
					|| storeNode.getOpcode() != Opcodes.ASTORE || !inLoop(method, newWrapper))
				continue;

			// Allocate the wrapper once into a new local at method entry, and load that local
			// where the loop used to allocate a fresh one.
			int local = method.maxLocals++;

			initializers.add(new TypeInsnNode(Opcodes.NEW, newWrapper.desc));
			initializers.add(new InsnNode(Opcodes.DUP));
			initializers.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, newWrapper.desc, "<init>", "()V", false));
			initializers.add(new VarInsnNode(Opcodes.ASTORE, local));

			method.instructions.insertBefore(newWrapper, new VarInsnNode(Opcodes.ALOAD, local));
			method.instructions.remove(newWrapper);
			method.instructions.remove(dup);
			method.instructions.remove(ctor);
		}

		method.instructions.insert(initializers);
	}

	/// Returns whether [target] lies between a jump instruction and an earlier label that it
	/// jumps back to, i.e. inside a loop of `method`.
	private static boolean inLoop(MethodNode method, AbstractInsnNode target) {
		int offset = method.instructions.indexOf(target);

		for (AbstractInsnNode insn : method.instructions) {
			if (insn instanceof JumpInsnNode jump) {
				int loopStart = method.instructions.indexOf(jump.label);
				int loopEnd = method.instructions.indexOf(jump);

				if (loopStart <= offset && offset < loopEnd) return true;
			}
		}

		return false;
	}
}
