package com.zendelix.sdk.api;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.deser.std.DelegatingDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippetMixin;

import java.io.IOException;

/**
 * The SDK's shared Jackson mappers. Unknown JSON properties are ignored; snippets are typed by
 * {@link OoiSnippetMixin} (which knows the app's own "other" snippets too).
 */
public final class ObjectMappers
{
	private static final ObjectMapper SHARED_MAPPER = createMapper();

	private static final ObjectMapper SHARED_VALIDATING_MAPPER = createMapper()
		.registerModule(new SimpleModule("Validation").setDeserializerModifier(new ValidatingModifier()));

	private ObjectMappers()
	{
	}

	public static ObjectMapper getSharedMapper()
	{
		return SHARED_MAPPER;
	}

	/**
	 * A mapper that reads every {@link Validatable} whose {@code isValid()} is false as null, so
	 * answers drop such objects from their lists.
	 */
	public static ObjectMapper getSharedValidatingMapper()
	{
		return SHARED_VALIDATING_MAPPER;
	}

	private static ObjectMapper createMapper()
	{
		return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.addMixIn(OoiSnippet.class, OoiSnippetMixin.class);
	}

	private static class ValidatingModifier
		extends BeanDeserializerModifier
	{
		@Override
		public JsonDeserializer<?> modifyDeserializer(DeserializationConfig config, BeanDescription beanDesc, JsonDeserializer<?> deserializer)
		{
			return isValidatable(beanDesc.getBeanClass()) ? new ValidatingDeserializer(deserializer) : deserializer;
		}

		/**
		 * A builder-based class (@JsonDeserialize(builder = ...)) is described by its builder here, so
		 * the type its build() makes is checked too.
		 */
		private static boolean isValidatable(Class<?> cls)
		{
			try
			{
				return Validatable.class.isAssignableFrom(cls) || Validatable.class.isAssignableFrom(cls.getMethod("build").getReturnType());
			}
			catch (NoSuchMethodException e)
			{
				return false;
			}
		}
	}

	private static class ValidatingDeserializer
		extends DelegatingDeserializer
	{
		ValidatingDeserializer(JsonDeserializer<?> delegate)
		{
			super(delegate);
		}

		@Override
		protected JsonDeserializer<?> newDelegatingInstance(JsonDeserializer<?> newDelegatee)
		{
			return new ValidatingDeserializer(newDelegatee);
		}

		@Override
		public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException
		{
			Object value = super.deserialize(p, ctxt);
			return value instanceof Validatable && !((Validatable) value).isValid() ? null : value;
		}
	}
}
