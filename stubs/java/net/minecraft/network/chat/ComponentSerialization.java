// Stand-in for Minecraft's ComponentSerialization: writes a component tree with its styles through DynamicOps
// (as JSON with JsonOps): {"text": ..., style properties..., "extra": [siblings]}.
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.contents.ObjectContents;
import net.minecraft.network.chat.contents.PlainTextContents;

public final class ComponentSerialization {
    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Component input) {
            try {
                return DataResult.success(encode(ops, input));
            } catch (IllegalArgumentException exception) {
                return DataResult.error(exception.getMessage());
            }
        }
    };

    private ComponentSerialization() {
    }

    private static <T> T encode(DynamicOps<T> ops, Component component) {
        Map<String, T> fields = new LinkedHashMap<>();
        if (component.getContents() instanceof PlainTextContents plain) {
            fields.put("text", ops.createString(plain.text()));
        } else if (component.getContents() instanceof ObjectContents object) {
            fields.put("sprite", ops.createString(object.sprite()));
        } else {
            // Only plain-text and object contents are written here, while Minecraft's codec also
            // writes translatable, score, selector, keybind and NBT contents.
            throw new IllegalArgumentException("Cannot encode contents " + component.getContents());
        }
        component.getStyle().forEachProperty((name, value) -> fields.put(name, switch (value) {
            case Boolean flag -> ops.createBoolean(flag);
            case ClickEvent.CopyToClipboard copy -> action(ops, "copy_to_clipboard", "value", ops.createString(copy.value()));
            case ClickEvent.OpenUrl open -> action(ops, "open_url", "url", ops.createString(open.uri().toString()));
            case HoverEvent.ShowText show -> action(ops, "show_text", "value", encode(ops, show.value()));
            case FontDescription.Resource font -> ops.createString(font.id().toString());
            default -> ops.createString(value.toString());
        }));
        if (!component.getSiblings().isEmpty()) {
            List<T> extra = new ArrayList<>();
            for (Component sibling : component.getSiblings()) extra.add(encode(ops, sibling));
            fields.put("extra", ops.createList(extra));
        }
        // A text-only component is still written as a map here, while Minecraft collapses one with
        // no style and no siblings to a bare string.
        return ops.createMap(fields);
    }

    private static <T> T action(DynamicOps<T> ops, String action, String key, T value) {
        Map<String, T> fields = new LinkedHashMap<>();
        fields.put("action", ops.createString(action));
        fields.put(key, value);
        return ops.createMap(fields);
    }
}
